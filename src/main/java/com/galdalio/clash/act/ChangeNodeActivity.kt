/*
 * Shows the proxy node list of the active subscription profile and lets the user pick a node or
 * switch between PAC and global mode. On every start, doProfile shows a loading indicator, starts
 * a 15-second countdown and asks the profile manager binder, on an IO coroutine, to activate and
 * update the profile. The NodeListBR receiver handles the ACTION_NODE_LIST broadcast: it stops the
 * countdown, reads the node JSON from serStore.nodes, saves it and the subscription URL to MMKV,
 * and refreshes the adapter. If the countdown ends first, a domain chooser lets the user swap the
 * subscription host and retry. Picking a node saves its name, returns it with the running flag as
 * the result, and finishes.
 */
package com.galdalio.clash.act

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.model.FetchStatus
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.remote.IFetchObserver
import com.cncat.vpn.service.remote.IProfileManager
import com.cncat.vpn.service.remote.IRemoteService
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.remote.Resource
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.NodeListAdapter
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.vm.NodeChangeViewModel
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class ChangeNodeActivity : BaseActivity() {
    private lateinit var aiBack: AppCompatImageView
    private lateinit var tvProA: TextView
    private lateinit var tvProj: TextView
    private lateinit var nodeChangeVm: NodeChangeViewModel
    val remote = Resource<IRemoteService>()
    /**
     * The starting 5 only holds until the first countdown, because startTimeoutTimer resets this
     * to 15 each time it runs.
     */
    var nodeTimeoutSeconds = 5
    /**
     * Filled from the launching intent in onResume and sent back to the caller by both
     * onNodeItemClick and onBackPressed.
     */
    var is_runing = false
    /**
     * Subscription URL for this screen, taken from YMMainActivity.subUrl in onStart and rewritten
     * by replaceSubHost. It becomes the app-wide PROFILE_SUB_URL only when a non-empty node list
     * arrives.
     */
    var nowSubUrl: String = ""
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var nodeListRv: RecyclerView

    val reloadLock = Semaphore(10)
    var nodeListAdapter = NodeListAdapter(R.layout.node_list_item_layout)
    var isCreate: Boolean = false
    /**
     * The one running countdown. It is kept so the node-list receiver or a new countdown can
     * cancel it.
     */
    private var timeoutJob: Job? = null
    private var testRunning = false
    private var subscriptionUuid: UUID? = null
    private var nodeReceiver: BroadcastReceiver? = null
    /**
     * Node-list JSON saved from the last successful fetch, read once in initViews so cached nodes
     * show before the new fetch finishes.
     */
    private var allNodeName: String? = ""
    var dialogDoMainChoose: DialogDoMainChoose? = null
    private lateinit var changeNodeVM: ChangeNodeVM

    /**
     * Completes a fetch. The loading indicator, countdown and domain dialog are cleared before the
     * empty check, so an empty list still stops the timeout path but leaves the saved URL and
     * cached nodes as they were.
     */
    inner class NodeListBR : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            android.util.Log.i("NODETA", "DAAAA::" + intent?.action)
            if (intent?.action == Intents.ACTION_NODE_LIST) {
                Log.d("ACTION_NODE_LIST ACTION_NODE_LIST")
                hideLoading()
                timeoutJob?.cancel()
                dialogDoMainChoose?.dismiss()
                val nodeListJstr = serStore.nodes
                if (TextUtils.isEmpty(nodeListJstr)) {
                    return
                }
                // Only a fetch that produced nodes commits nowSubUrl. A host picked in the domain
                // dialog therefore persists only if it actually returned a list.
                YMMainActivity.subUrl = nowSubUrl
                MMKV.defaultMMKV().encode("PROFILE_SUB_URL", nowSubUrl)
                MMKV.defaultMMKV().encode("NODE_All_ITEM_NAME_KEY", nodeListJstr)
                nodeCache = parseNodes(nodeListJstr)
                showNodes(nodeCache)
                swipeLayout.isRefreshing = false
            }
        }
    }

    companion object {
        @JvmField
        var nodeCache = ArrayList<ClashNodebBean>()
    }

    private fun initRecyclerView() {
        nodeListRv.layoutManager = LinearLayoutManager(this)
        nodeListRv.adapter = nodeListAdapter
        nodeListAdapter.setOnItemClickListener { adapter, view, i ->
            onNodeItemClick(adapter, view, i)
        }
    }

    private fun onNodeItemClick(baseQuickAdapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        val clashNodebBean = baseQuickAdapter.getItem(i) as ClashNodebBean
        Log.i("select_node : " + clashNodebBean.name)
        MMKV.defaultMMKV().encode("node_select_name_key", clashNodebBean.name)
        // Redraws the previously selected row before moving the selection. Tapping the already
        // selected row sets -1 (none): with row 3 selected, tapping 3 gives -1 and tapping 5 gives
        // 5, and rows 3 and 5 both redraw. The node name is saved in either case.
        nodeListAdapter.notifyItemChanged(nodeListAdapter.selectedPosition)
        nodeListAdapter.selectedPosition =
            if (nodeListAdapter.selectedPosition == i) -1 else i //取消选择
        nodeListAdapter.notifyItemChanged(i)

        // nodeChangeVm lives in the application's process store, so this stage change stays
        // visible after this activity finishes.
        nodeChangeVm.setNodeChangeStage()
        setResult(NewAccFragment.CHECK_NODE_RESULT_CODE, Intent().putExtra("select_node_name", clashNodebBean.name).putExtra("vpn_is_runing", is_runing))
        finish()
    }

    private fun registerNodeReceiver() {
        // Restores the saved mode. updateProxyMode also broadcasts it, so the mode is re-sent each
        // time the screen is created. This needs tvProA and tvProj, which initViews sets first.
        if (MMKV.defaultMMKV().decodeBool("global_model", false)) {
            updateProxyMode(ProxyModeActivity.ProxyMode.GLOBAL)
        } else {
            updateProxyMode(ProxyModeActivity.ProxyMode.PAC)
        }

        val nodeListAction: IntentFilter = IntentFilter(Intents.ACTION_NODE_LIST)
        nodeReceiver = NodeListBR()
        // On Android 14 and later, an app targeting that level must pass an export flag when it
        // registers a receiver for non-system broadcasts, otherwise registration throws.
        // RECEIVER_EXPORTED also lets broadcasts from outside this app arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(nodeReceiver, nodeListAction, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(nodeReceiver, nodeListAction)
        }

    }

    private fun initSwipeRefresh() {
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        // A pull refresh only re-runs updateProfile, without the loading indicator or countdown.
        // Because updateProfile just launches a coroutine and returns, the spinner is cleared
        // right away rather than when the nodes arrive.
        swipeLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            if (testRunning) {
                RxToast.info("正在测速中.")
                swipeLayout.isRefreshing = false
                return@OnRefreshListener
            }
            Log.d("onRefresh")
            swipeLayout.isRefreshing = true
            updateProfile(false)
            Log.d("onRefresh end")
            swipeLayout.isRefreshing = false
        })
    }


    private fun onPacClick(view: View?) {
        updateProxyMode(ProxyModeActivity.ProxyMode.PAC)
        MMKV.defaultMMKV().encode("global_model", false)

    }

    private fun onGlobalClick(view: View?) {
        MMKV.defaultMMKV().encode("global_model", true)
        updateProxyMode(ProxyModeActivity.ProxyMode.GLOBAL)
    }

    private fun onAiBackClick(view: View?) {
        onBackPressed()
    }

    private fun onBackIconClick(view: View?) {
        onBackPressed()
    }

    /**
     * Must run before registerNodeReceiver and before any showNodes call, because both touch
     * lateinit views and the adapter that are set here.
     */
    fun initViews() {
        tvProA = findViewById(R.id.tvProA)
        tvProj = findViewById(R.id.tvProj)
        aiBack = findViewById(R.id.aiBack)
        swipeLayout = findViewById(R.id.swipeLayout)
        nodeListRv = findViewById(R.id.rv_node_list)
        tvProA.setOnClickListener { onPacClick(it) }
        tvProj.setOnClickListener { onGlobalClick(it) }
        aiBack.setOnClickListener { onAiBackClick(it) }
        initSwipeRefresh()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackIconClick(it) }
        initRecyclerView()
        allNodeName = MMKV.defaultMMKV().decodeString("NODE_All_ITEM_NAME_KEY", "")
        if (!TextUtils.isEmpty(allNodeName)) {
            nodeCache = parseNodes(allNodeName!!)
            showNodes(nodeCache)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_node)
        // Scoped to this activity and handed to SplashHelper when the domain list is checked.
        changeNodeVM = ViewModelProvider(this).get(ChangeNodeVM::class.java)

        nodeChangeVm = ViewModelProvider(
            (application as MainApplication).processViewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ).get(NodeChangeViewModel::class.java)


        // Views first, then the receiver. updateProxyMode, which runs inside registerNodeReceiver,
        // styles tvProA and tvProj.
        initViews()
        registerNodeReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate. The receiver lives from creation to destruction,
        // not only while the screen is visible.
        nodeReceiver?.let { unregisterReceiver(it) }
    }

    override fun onResume() {
        super.onResume()
        //接收从父Activity传来的运行状态
        is_runing = intent.getBooleanExtra("vpn_is_runing", false)
    }

    fun sendMode(type: Boolean) {
        val intent: Intent = Intent(Intents.ACTION_Glo_Mode)
        intent.putExtra("mode", type)
        // setPackage limits delivery to receivers inside this app's own package.
        sendBroadcast(intent.setPackage(packageName))
    }

    /**
     * Restyles the two mode tabs and broadcasts the mode. A null mode does nothing.
     */
    fun updateProxyMode(mode: ProxyModeActivity.ProxyMode?) {
        when (mode) {
            ProxyModeActivity.ProxyMode.PAC -> {
                YMMainActivity.glo = false
                tvProA.setBackgroundResource(R.drawable.oc_proxy_choose_bg)
                tvProj.setBackgroundResource(0)
                tvProA.setTextColor(Color.parseColor("#FFFFFF"))
                tvProj.setTextColor(Color.parseColor("#B36C1B"))
                sendMode(false)
            }

            ProxyModeActivity.ProxyMode.GLOBAL -> {
                YMMainActivity.glo = true
                tvProA.setBackgroundResource(0)
                tvProA.setTextColor(Color.parseColor("#B36C1B"))
                tvProj.setTextColor(Color.parseColor("#FFFFFF"))
                tvProj.setBackgroundResource(R.drawable.oc_proxy_choose_bg)
                sendMode(true)
            }

            else -> {}
        }
    }


    override fun onStart() {
        super.onStart()
        // onStart runs on first launch and again on each return to the screen, so every return
        // triggers a new fetch with loading and timeout.
        val subUrl = YMMainActivity.subUrl
        if (subUrl != null) {
            nowSubUrl = subUrl
        }
        doProfile()
    }

    override fun onBackPressed() {
        // The node result code returns the running state read in onResume through the launching intent.
        intent.putExtra("vpn_is_runing", is_runing)
        setResult(NewAccFragment.CHECK_NODE_RESULT_CODE, intent)
        super.onBackPressed()
    }

    fun showNodes(nodeList: ArrayList<ClashNodebBean>?) {
        // Posts to the UI thread, so it can be called from any thread. A null list does nothing.
        // The selection is restored by matching the saved node name; the last matching index wins,
        // and if nothing matches the adapter keeps its previous selectedPosition.
        runOnUiThread(Runnable {
            nodeList?.let {
                nodeListAdapter.setNewInstance(it)
                val nowSelectNodeName = MMKV.defaultMMKV().decodeString(
                    "node_select_name_key", ""
                )
                it.forEachIndexed { index, clashNodebBean ->
                    if (clashNodebBean.name == nowSelectNodeName) {
                        // 选中位置
                        nodeListAdapter.selectedPosition = index
                    }
                }
                nodeListAdapter.notifyDataSetChanged()
            }
        })
    }

    // 将订阅地址的主机替换为新的主机并保存
    fun replaceSubHost(originalUrl: String?, newUrl: String?) {
        if (!originalUrl.isNullOrEmpty() && !newUrl.isNullOrEmpty()) {
            nowSubUrl = Regex("https://[^/]+/").replace(originalUrl, "$newUrl/")
            MMKV.defaultMMKV().encode("PROFILE_SUB_URL", nowSubUrl)
        }
    }

    fun applyCurrentHost() {
        // The "" default is filtered out by replaceSubHost's empty check, so a host that was never
        // saved leaves nowSubUrl as it is.
        val currentHost = MMKV.defaultMMKV().decodeString("current_host", "")
        if (currentHost != null) {
            replaceSubHost(nowSubUrl, currentHost)
        }
    }

    fun showDomainList() {
        try {
            // The callback is moved onto the main thread through MainScope before touching the
            // dialog. The dialog is created once and reused, and its listeners are attached again
            // only when it is not already on screen.
            SplashHelper(changeNodeVM).getHostWithFallback { mustToChange ->
                MainScope().launch {
                    if (mustToChange) {

                        if (dialogDoMainChoose == null) {
                            dialogDoMainChoose = DialogDoMainChoose(this@ChangeNodeActivity)
                        }
                        if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing) {

                            dialogDoMainChoose?.setOnTryButtonListener(object :
                                DialogDoMainChoose.OnTryButtonListener {
                                override fun cancel() {
                                    Log.d("tryButton CHECK_LOGIN cancel")
                                    dialogDoMainChoose?.dismiss()
                                }

                                // Points the URL at the chosen host and then runs the whole
                                // loading, countdown and update sequence again.
                                override fun tryButton() {
                                    applyCurrentHost()
                                    doProfile()
                                    dialogDoMainChoose?.dismiss()
                                }
                            })



                            dialogDoMainChoose?.setOnListItemListener(object :
                                DialogDoMainChoose.OnListItemListener {
                                // Applies the chosen host and then offers a restart. Declining the
                                // restart retries the fetch in place with the new host.
                                override fun listItemClick() {
                                    applyCurrentHost()
                                    MainApplication.restartApp(
                                        this@ChangeNodeActivity,
                                        object :
                                            MainApplication.OnRestartButtonListener {
                                            override fun cancelButton() {
                                                doProfile()
                                                dialogDoMainChoose?.dismiss()
                                            }

                                            override fun enterButton() {

                                            }
                                        })
                                }
                            })

                            dialogDoMainChoose?.show()

                        }
                    }
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startTimeoutTimer() {
        nodeTimeoutSeconds = 15
        // Counts down from 15, checked before each decrement, so the failure branch runs on the
        // 16th pass (i = 15), about 15 seconds after start. A node-list broadcast that arrives
        // first cancels this job through timeoutJob, as does a new countdown.
        timeoutJob?.cancel()
        timeoutJob = launch {
            for (i in 0..15) {
                Log.d("nodeTimeoutSeconds==>$nodeTimeoutSeconds")
                // Reached on the 16th pass. Cancelling its own job here makes the following delay
                // throw, which ends the loop after the failure handling.
                if (nodeTimeoutSeconds == 0) {
                    hideLoading()
                    Log.d("stopTimer...")
                    RxToast.error("获取节点失败...请尝试切换其他地址")

                    // 超时未收到，尝试切换其他地址
                    showDomainList()
                    timeoutJob?.cancel()
                }
                nodeTimeoutSeconds--
                delay(1000)
            }
        }
    }

    /**
     * Picks the profile named by Conf.getClashConfName, or else the last profile. If there is no
     * binder or no profile, it returns quietly. The countdown started by doProfile still runs and,
     * if no node-list broadcast arrives, ends in the domain dialog.
     */
    fun updateProfile(isDelete: Boolean) {
        try {
            launch(Dispatchers.IO) {
                val profileBinder = YMMainActivity.profileBinder ?: return@launch
                var pro = profileBinder.queryAll().firstOrNull {
                    it.name == Conf.getClashConfName(applicationContext)
                }
                if (pro == null) {
                    pro = profileBinder.queryAll().lastOrNull()
                }
                if (pro == null) {
                    return@launch
                }
                subscriptionUuid = pro.uuid
                Log.d("ChangeNode22 uuid==>" + pro.uuid)

                if (isDelete) {
                    Log.d("gogogogogo isDelete")
                    // After deleting, setSub finds no profile with that name and creates a fresh
                    // one from nowSubUrl.
                    profileBinder.delete(pro.uuid)
                    MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
                    setSub(profileBinder, nowSubUrl)
                    Log.d("gogogogogo end")
                } else {
                    Log.d("gogogogogo update")
                    // Activates the profile and pauses 500 ms before the source check. The source
                    // is patched and committed only when it is non-empty and differs from
                    // nowSubUrl, so a host swap reaches the profile before update is called.
                    profileBinder.setActive(pro)
                    delay(500)
                    if (!TextUtils.isEmpty(pro.source) && pro.source != nowSubUrl) {
                        Log.d("updateProfile patch")
                        profileBinder.patch(pro.uuid, pro.name, nowSubUrl, 1800000)
                        Log.d("updateProfile patch 1")
                        profileBinder.commit(pro.uuid, IFetchObserver { status ->
                            logUpdateStatus(status)
                        })
                        Log.d("updateProfile patch 2")
                    }
                    Log.d("updateProfile go update")
                    profileBinder.update(pro.uuid)
                    Log.d("gogogogogo end")
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Expects a JSON array of strings, each one holding a ClashNodebBean as JSON. Non-array input
     * makes asJsonArray throw IllegalStateException.
     */
    fun parseNodes(nodeSrcList: String?): ArrayList<ClashNodebBean> {
        val nodes = ArrayList<ClashNodebBean>()
        if (TextUtils.isEmpty(nodeSrcList)) {
            return nodes
        }
        val gson = Gson()
        val nodeArray = JsonParser.parseString(nodeSrcList).asJsonArray
        // A synthetic first row is always prepended: the input ["{A}","{B}"] yields three entries,
        // the extra row followed by A and B.
        nodes.add(
            ClashNodebBean(
                "自动选择",
                "",
                "",
                1, "",
                "", 0, true
            )
        )
        for (i in 0..<nodeArray.size()) {
            val node = gson.fromJson(nodeArray.get(i).asString, ClashNodebBean::class.java)
            // Each parsed node's delay is replaced with a value from
            // Utils.generateRandomTwoDigitNumber(10, 60). It is not taken from the JSON.
            node.delay = Utils.generateRandomTwoDigitNumber(10, 60)
            nodes.add(node)
        }
        return nodes
    }

    private fun logFetchStatus(status: FetchStatus) {
        android.util.Log.d(
            Conf.TAG,
            "new updateStatus: " + Gson().toJson(status.args)
                .toString() + ", pro==>" + status.progress
        )

    }

    private fun logUpdateStatus(status: FetchStatus) {
        Log.d(
            "updateProfile updateStatus: " + Gson().toJson(status.args)
                .toString() + ", pro==>" + status.progress
        )

    }

    /**
     * Creates the subscription profile only when none with the configured name exists; an existing
     * one is left as it is. An empty URL also does nothing.
     */
    suspend fun setSub(pm: IProfileManager, url: String?) {
        if (TextUtils.isEmpty(url)) {
            Log.d("setSub url isEmpty")
            return
        }
        Log.d("setSub 2")
        Log.d("setSub 3")
        val pro = pm.queryAll().firstOrNull { it.name == Conf.getClashConfName(applicationContext) }
        Log.d("setSub 4")
        if (pro != null) {
            Log.d("setSub pro 已存在 ==>")
            Log.d("setSub setActive end")
            return
        }
        val uid = pm.create(
            Profile.Type.Url,
            Conf.getClashConfName(applicationContext)
        )
        // Waits 500 ms before reading the new profile back by its uuid. If that lookup returns
        // null, the new profile is neither activated nor given the URL.
        delay(500)
        val created = pm.queryByUUID(uid) ?: return
        pm.setActive(created)
        pm.patch(created.uuid, created.name, url!!, 1800000)
        // The commit applies the patched URL. The observer only logs fetch progress and does not
        // report back to the UI.
        pm.commit(created.uuid, IFetchObserver { status ->
            logFetchStatus(status)
        })
    }

    /**
     * Loading is shown first and the countdown started before the update, so a fetch that finishes
     * quickly still finds a timeoutJob to cancel and a loading indicator to hide.
     */
    fun doProfile() {
        showLoading("正在获取...", this)
        startTimeoutTimer()
        updateProfile(false)
    }
}
