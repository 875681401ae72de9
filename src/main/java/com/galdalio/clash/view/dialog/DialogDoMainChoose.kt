/*
 * A dialog that lists hosts stored in MMKV under router_host and highlights the one saved as
 * current_host. Tapping a row saves that host and rewrites the host part of YMMainActivity.subUrl,
 * also persisted as PROFILE_SUB_URL. Every constructor runs initViews, which inflates the layout,
 * wires the buttons and list, then loads the hosts. The listener fields are lateinit, so callers
 * must set both listeners before the user taps anything, or the first tap throws.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.YMMainActivity
import com.galdalio.clash.entity.DomainItemBean
import com.galdalio.clash.view.adapter.DomainListAdapter

open class DialogDoMainChoose : RxDialog {
    lateinit var titleView: TextView
        private set
    lateinit var but_try: TextView
        private set
    lateinit var but_cancel: TextView
        private set
    lateinit var domainRecyclerView: RecyclerView
        private set
    /**
     * The adapter is built in its initializer, which runs before any constructor body. It
     * therefore exists when initViews calls setupRecyclerView.
     */
    var domainListAdapter = DomainListAdapter(R.layout.domain_list_item_layout)
    lateinit var onDomainListItemListener : OnListItemListener
    lateinit var onTryListener: OnTryButtonListener

    /**
     * A null context fails at context!! before the dialog is built, in this and the next three
     * constructors.
     */
    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initViews()
    }

    constructor(
        context: Context?,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context!!, cancelable, cancelListener) {
        initViews()
    }

    constructor(context: Context?) : super(context!!) {
        initViews()
    }

    constructor(context: Activity?) : super(context!!) {
        initViews()
    }

    constructor(context: Context?, alpha: Float, gravity: Int) : super(context, alpha, gravity ) {
        initViews()
    }

    private fun initViews() {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_domain_choose, null )

        titleView = view.findViewById(R.id.tv_title)
        but_try = view.findViewById(R.id.but_try)
        but_cancel = view.findViewById(R.id.but_cancel)
        domainRecyclerView = view.findViewById(R.id.domian_list)

        but_try.setOnClickListener { onTryClick(it) }
        but_cancel.setOnClickListener{ onCancelClick(it)}
        setupRecyclerView()

        setContentView(view)
        // Back press and outside taps do not close the dialog. The buttons only forward to
        // onTryListener, so dismissal is up to that listener.
        setCancelable(false)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // An empty stored set produces an empty list and an empty dialog. The list follows the
        // set's iteration order.
        val set = MMKV.defaultMMKV().decodeStringSet("router_host", emptySet())
        var list :ArrayList<DomainItemBean>? = null
        if (set!=null){
            list = ArrayList()
            for (domain in set){
                // A null entry in the stored set throws here.
                list.add(DomainItemBean(domain!!))
            }
        }
        showDomains(list)
    }


    private fun onDomainItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item = adapter.getItem(position) as DomainItemBean
        // A blank address skips both saves, but the selection toggle and the listener call below
        // still run.
        if (!TextUtils.isEmpty(item.address)) {
            MMKV.defaultMMKV().encode("current_host", item.address)
            if (! TextUtils.isEmpty(YMMainActivity.subUrl)) {
                val tempUrl = replaceHost(YMMainActivity.subUrl!!, item.address)
                YMMainActivity.subUrl = tempUrl
                MMKV.defaultMMKV().encode("PROFILE_SUB_URL", tempUrl)
            }
        }
        // The old row is refreshed first so its highlight clears. Tapping the selected row again
        // sets -1, leaving no row highlighted while current_host stays saved. For example, with 2
        // selected, tapping 2 gives -1 and tapping 4 gives 4.
        domainListAdapter.notifyItemChanged(domainListAdapter.selectedPosition)
        domainListAdapter.selectedPosition =
            if (domainListAdapter.selectedPosition == position) -1 else position
        domainListAdapter.notifyItemChanged(position)
        onDomainListItemListener.listItemClick()
    }

    private fun onTryClick(view: View) {
        onTryListener.tryButton()
    }

    private fun onCancelClick(view: View) {
        onTryListener.cancel()
    }

    fun replaceHost(originalUrl: String, newHost: String): String {
        val regex = Regex("https://[^/]+/")
        return regex.replace(originalUrl, "$newHost/")
    }

    fun setupRecyclerView() {
        domainRecyclerView.layoutManager = LinearLayoutManager(context)
        domainRecyclerView.adapter = domainListAdapter

        domainListAdapter.setOnItemClickListener { adapter, view, position ->
            onDomainItemClick(adapter, view, position)
        }
    }

    // 设置节点列表
    fun showDomains(nodes: MutableList<DomainItemBean>?) {
        // A null list leaves the adapter as it was. Otherwise the last entry matching current_host
        // sets selectedPosition. With no match, the adapter's previous selectedPosition stays.
        if (nodes != null) {
            domainListAdapter.setNewInstance(nodes)
            val currentHost = MMKV.defaultMMKV().decodeString("current_host","")
            var position = 0
            for (domain in nodes){
                if (domain.address==currentHost){
                    domainListAdapter.selectedPosition = position
                }
                position++
            }
            domainListAdapter.notifyDataSetChanged()
        }

    }

    /**
     * This must be called before any row tap, since onDomainItemClick calls the listener
     * unconditionally.
     */
    fun setOnListItemListener(listener: OnListItemListener) {
        onDomainListItemListener = listener
    }

    /**
     * This must be called before either button is pressed, because both click handlers use this
     * listener.
     */
    fun setOnTryButtonListener(listener: OnTryButtonListener) {
        onTryListener = listener
    }

    interface OnListItemListener {
        fun listItemClick()
    }

    /**
     * tryButton and cancel are the only exits the dialog offers, since it cannot be cancelled by
     * back press or outside taps.
     */
    interface OnTryButtonListener {
        fun tryButton()
        fun cancel()
    }
}
