/*
 * Marks the current notice and download link as read in default MMKV storage, then closes the
 * notice dialog.
 */
package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.net.http.entity.PhDownloadUrlData
import com.galdalio.clash.view.dialog.DialogNotice

class NoticeReadClickListener(private val data: PhDownloadUrlData, private val notice: DialogNotice) : DialogNotice.OnReadClickListener {
    override fun onReadClick() {
        MMKV.defaultMMKV().encode(
            "have_read", data.notice
        )
        MMKV.defaultMMKV().encode(
            "have_download_read", data.downloadUrl
        )
        // The dialog closes only after both values are stored.
        notice.dismiss()
    }
}
