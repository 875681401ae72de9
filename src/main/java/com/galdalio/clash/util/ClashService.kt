package com.galdalio.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.cncat.vpn.service.ClashService

/**
 * Starts the VPN service. Returns VpnService.prepare's intent when the VPN permission is still
 * missing (the caller shows it first); otherwise starts the service and returns null.
 */
fun Context.startClashService(): Intent? =
    VpnService.prepare(this) ?: run {
        startService(Intent(this, ClashService::class.java))
        null
    }

fun Context.stopClashService() {
    stopService(Intent(this, ClashService::class.java))
}
