// Stand-in for com.cncat.vpn.common.log.Log, the logger of the maker's VPN core (not served).
// One-argument logging that forwards to android.util.Log.
package com.cncat.vpn.common.log

object Log {
    private const val TAG = "ClashVpn"

    @JvmStatic
    fun d(msg: String) {
        android.util.Log.d(TAG, msg)
    }

    @JvmStatic
    fun i(msg: String) {
        android.util.Log.i(TAG, msg)
    }
}
