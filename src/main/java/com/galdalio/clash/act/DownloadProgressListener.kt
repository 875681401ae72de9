package com.galdalio.clash.act

import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.cncat.vpn.common.log.Log
import com.galdalio.clash.R
import com.galdalio.clash.listener.DownLoadListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async

class DownloadProgressListener(
    private val activity: YMMainActivity,
    private val bar: ProgressBar,
    private val view: TextView,
    private val downloadFinished: Ref.BooleanRef,
    private val downloadedPath: Ref.ObjectRef<String>,
    private val downloading: Ref.BooleanRef
) : DownLoadListener {
    override fun loading(progress: Int) {
        activity.lifecycleScope.async {
            bar.progress = progress
            view.text = activity.resources.getString(R.string.download) + "$progress%"
        }
    }

    override fun error(msg: String) {
        Log.d("down error msg==>$msg")
        // A new tap on the download button starts the download again.
        downloading.element = false
        view.setText(R.string.Update)
    }

    override fun finish(path: String) {
        Log.d("down finish path==>$path")
        downloadFinished.element = true
        downloadedPath.element = path
        activity.installApk(path)
    }

}
