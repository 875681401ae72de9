// Stand-in for com.cncat.vpn.service.remote.ILogObserver of the maker's VPN service (not served).
package com.cncat.vpn.service.remote

import com.cncat.vpn.core.model.LogMessage

interface ILogObserver {
    fun newItem(log: LogMessage)
}
