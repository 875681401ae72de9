package com.galdalio.clash.act

import android.widget.ProgressBar
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogAppVersion
import kotlin.jvm.internal.Ref

class DownloadDialogClickListener(
    private val downloadFinished: Ref.BooleanRef,
    private val activity: YMMainActivity,
    private val downloadedPath: Ref.ObjectRef<String>,
    private val downloading: Ref.BooleanRef,
    private val downloadUrl: String
) : DialogAppVersion.OnClickListener {
    override fun ok(tvDown: TextView, pbDown: ProgressBar) {
        // 下载完成后再点击时在此进入，这里强制安装
        if (downloadFinished.element) {
            activity.installApk(downloadedPath.element)
            return
        }

        if (downloading.element) {
            RxToast.info(activity.resources.getString(R.string.downloading))
            return
        }
        downloading.element = true
        activity.mainAtyVM.downLoadFile(
            downloadUrl,
            DownloadProgressListener(
                activity, pbDown, tvDown, downloadFinished, downloadedPath, downloading
            )
        )
    }

    override fun cancel() {}
}
