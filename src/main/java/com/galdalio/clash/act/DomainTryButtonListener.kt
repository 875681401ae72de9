package com.galdalio.clash.act

import com.cncat.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.view.dialog.DialogDoMainChoose

class DomainTryButtonListener(private val activity: YMMainActivity) :
    DialogDoMainChoose.OnTryButtonListener {
    override fun tryButton() {
        val currentHost = MMKV.defaultMMKV().decodeString("current_host", "")
        val url = YMMainActivity.subUrl
        currentHost?.let { activity.replaceSubUrlHost(url!!, it) }
        activity.updateProfile(false)
    }

    override fun cancel() {
        Log.d("tryButton CHECK_LOGIN cancel")
        activity.dialogDoMainChoose?.dismiss()
    }

}
