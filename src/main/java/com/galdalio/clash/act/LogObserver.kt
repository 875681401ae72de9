package com.galdalio.clash.act

import android.text.TextUtils
import com.cncat.vpn.core.model.LogMessage
import com.cncat.vpn.service.remote.ILogObserver
import com.galdalio.clash.util.Utils

class LogObserver(private val activity: YMMainActivity) : ILogObserver {
    override fun newItem(log: LogMessage) {
        val domainNameFromString = Utils.getDomainNameFromString(log.message)
        if (!TextUtils.isEmpty(domainNameFromString)) {
            activity.addOrSendHost(domainNameFromString!!)
        }
    }
}
