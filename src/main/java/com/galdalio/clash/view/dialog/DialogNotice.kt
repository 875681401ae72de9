package com.galdalio.clash.view.dialog

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R

/**
 * Shows the notice text and, when not empty, the download address. The read button only calls
 * the listener; the listener closes the dialog.
 */
class DialogNotice(context: Context, content: String, downloadState: String) : RxDialog(context) {
    private var onReadClickListener: OnReadClickListener? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_notice_layout, null)
        view.findViewById<TextView>(R.id.tv_notice_content).text = content
        val urlView = view.findViewById<TextView>(R.id.tv_notice_url)
        if (TextUtils.isEmpty(downloadState)) {
            urlView.visibility = View.GONE
        } else {
            urlView.text = downloadState
        }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            onReadClickListener?.onReadClick()
        }
        setContentView(view)
    }

    fun setOnReadClickListener(listener: OnReadClickListener) {
        onReadClickListener = listener
    }

    interface OnReadClickListener {
        fun onReadClick()
    }
}
