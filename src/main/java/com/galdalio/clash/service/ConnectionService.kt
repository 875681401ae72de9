/*
 * Runs one reachability check per start command, on its own thread, and reports only success. A
 * failed check, or one that can't be made, sends nothing, so the caller hears no answer at all.
 */
package com.galdalio.clash.service

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import com.tencent.mmkv.MMKV
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Checks the connection to the current backend host (a TCP connect, off the main thread). When it
 * answers, the "receiver" ResultReceiver gets resultCode 0 with Bundle "data" = the checked target
 * ("host:port"). The service then stops itself.
 */
class ConnectionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        @Suppress("DEPRECATION")
        val receiver = intent?.getParcelableExtra<ResultReceiver>("receiver")
        thread {
            val target = currentTarget()
            // Nothing is sent on failure, so the receiver only ever sees code 0.
            if (target != null && canConnect(target.first, target.second)) {
                val bundle = Bundle()
                bundle.putString("data", "${target.first}:${target.second}")
                receiver?.send(0, bundle)
            }
            // stopSelf(startId) stops the service only when this was its latest start, so checks
            // that overlap can still finish.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    /** current_host when set, else the first (sorted) router_host entry, as host and port. */
    private fun currentTarget(): Pair<String, Int>? {
        val mmkv = MMKV.defaultMMKV()
        val currentHost = mmkv.decodeString("current_host", "")
        val origin = if (!currentHost.isNullOrEmpty()) {
            currentHost
        } else {
            mmkv.decodeStringSet("router_host")?.sorted()?.firstOrNull()
        } ?: return null
        val uri = Uri.parse(origin)
        // A stored value without a scheme parses with no host, and then no check is made.
        val host = uri.host ?: return null
        // Default ports: an https origin without a port gives 443, http gives 80, and an explicit
        // port such as 8080 is kept.
        val port = if (uri.port != -1) uri.port else if (uri.scheme == "http") 80 else 443
        return Pair(host, port)
    }

    private fun canConnect(host: String, port: Int): Boolean {
        return try {
            // Waits at most 3000 ms for the connect, and the socket is closed right after.
            Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
            true
        } catch (e: Exception) {
            false
        }
    }
}
