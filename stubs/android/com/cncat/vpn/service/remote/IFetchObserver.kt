// Stand-in for com.cncat.vpn.service.remote.IFetchObserver of the maker's VPN service (not served).
package com.cncat.vpn.service.remote

import com.cncat.vpn.core.model.FetchStatus

fun interface IFetchObserver {
    fun updateStatus(status: FetchStatus)
}
