package com.galdalio.clash.view.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.view.RxToast

/**
 * New-version dialog: the tips, a download button with a progress bar, and a cancel button
 * (hidden when the update is forced). The back key and outside taps do not close it.
 *
 * Two modes:
 * - DialogOnClickListener: the dialog downloads url itself and reports the file through
 *   clickDownload(path, isForce); a tap after the download reports the same file again.
 * - OnClickListener: the caller downloads; every tap on download calls ok(tvDown, pbDown) with
 *   the dialog's text and progress views.
 * Cancel closes the dialog, then calls clickCancel() / cancel().
 */
class DialogAppVersion : RxDialog {
    private var url = ""
    private var isForce = false
    private var dialogOnClickListener: DialogOnClickListener? = null
    private var onClickListener: OnClickListener? = null
    private lateinit var tvDown: TextView
    private lateinit var pbDown: ProgressBar
    private var downloading = false
    private var downloadedPath: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    constructor(
        context: Context,
        tips: String,
        url: String,
        isForce: Boolean,
        listener: DialogOnClickListener
    ) : super(context) {
        this.url = url
        this.isForce = isForce
        dialogOnClickListener = listener
        initViews(tips)
    }

    constructor(
        context: Context,
        tips: String,
        isForce: Boolean,
        listener: OnClickListener
    ) : super(context) {
        this.isForce = isForce
        onClickListener = listener
        initViews(tips)
    }

    private fun initViews(tips: String) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_app_version_layout, null)
        view.findViewById<TextView>(R.id.tv_content).text = tips
        tvDown = view.findViewById(R.id.tv_down)
        pbDown = view.findViewById(R.id.pb_down)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        if (isForce) {
            tvCancel.visibility = View.GONE
        }
        tvDown.setOnClickListener { onDownClick() }
        tvCancel.setOnClickListener { onCancelClick() }
        setContentView(view)
        setCancelable(false)
    }

    private fun onDownClick() {
        pbDown.visibility = View.VISIBLE
        val clickListener = onClickListener
        if (clickListener != null) {
            clickListener.ok(tvDown, pbDown)
            return
        }
        val path = downloadedPath
        if (path != null) {
            dialogOnClickListener!!.clickDownload(path, isForce)
            return
        }
        if (downloading) {
            RxToast.info(context.getString(R.string.downloading))
            return
        }
        downloading = true
        NetService.instances!!.downloadFile(url, object : DownLoadListener {
            override fun loading(progress: Int) {
                mainHandler.post {
                    pbDown.progress = progress
                    tvDown.text = context.getString(R.string.download) + "$progress%"
                }
            }

            override fun error(msg: String) {
                mainHandler.post {
                    downloading = false
                    tvDown.setText(R.string.Update)
                    RxToast.error(msg)
                }
            }

            override fun finish(path: String) {
                mainHandler.post {
                    downloading = false
                    downloadedPath = path
                    dialogOnClickListener!!.clickDownload(path, isForce)
                }
            }
        })
    }

    private fun onCancelClick() {
        dismiss()
        val clickListener = onClickListener
        if (clickListener != null) {
            clickListener.cancel()
        } else {
            dialogOnClickListener!!.clickCancel()
        }
    }

    interface DialogOnClickListener {
        fun clickDownload(file: String, isForce: Boolean)
        fun clickCancel()
    }

    interface OnClickListener {
        fun ok(tvDown: TextView, pbDown: ProgressBar)
        fun cancel()
    }
}
