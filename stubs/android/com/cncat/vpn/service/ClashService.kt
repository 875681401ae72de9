// Stand-in for com.cncat.vpn.service.ClashService, the VPN service of the maker's VPN core (not served).
// No tunnel: starting it broadcasts Intents.ACTION_CLASH_STARTED, destroying it ACTION_CLASH_STOPPED.
package com.cncat.vpn.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.cncat.vpn.common.constants.Intents

class ClashService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ClashManager.log("clash started")
        sendBroadcast(Intent(Intents.ACTION_CLASH_STARTED).setPackage(packageName))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ClashManager.log("clash stopped")
        sendBroadcast(Intent(Intents.ACTION_CLASH_STOPPED).setPackage(packageName))
        super.onDestroy()
    }
}
