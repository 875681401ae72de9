// Stand-in for com.cncat.vpn.service.ClashManager, the clash manager of the maker's VPN service (a native
// engine, not served). It runs in-process: the override modes, the selector choices and the log
// subscribers are kept in memory for the whole process (companion). Group names come from the active
// profile that ProfileManager fetched.
package com.cncat.vpn.service

import android.content.Context
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.ConfigurationOverride
import com.cncat.vpn.core.model.LogMessage
import com.cncat.vpn.core.model.TunnelState
import com.cncat.vpn.service.remote.IClashManager
import com.cncat.vpn.service.remote.ILogObserver
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ClashManager(context: Context) : IClashManager {
    private val profiles = ProfileManager(context)
    private var logObserver: ILogObserver? = null

    override suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride {
        return ConfigurationOverride().apply { mode = modes[slot] }
    }

    override suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) {
        val mode = configuration.mode
        if (mode == null) modes.remove(slot) else modes[slot] = mode
        log("override $slot mode=$mode")
    }

    override suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> {
        val names = profiles.activeGroups()
            .filter { !excludeNotSelectable || it.type == "select" }
            .map { it.name }
        val mode = modes[Clash.OverrideSlot.Session] ?: modes[Clash.OverrideSlot.Persist]
        return if (mode == TunnelState.Mode.Global) listOf("GLOBAL") + names else names
    }

    override suspend fun patchSelector(group: String, name: String) {
        selections[group] = name
        log("select $group: $name")
    }

    override suspend fun subscribeLogcat(observer: ILogObserver) {
        logObserver?.let { logObservers.remove(it) }
        logObserver = observer
        logObservers.add(observer)
    }

    override fun unsubscribeLogcat() {
        logObserver?.let { logObservers.remove(it) }
        logObserver = null
    }

    override fun getSS1(signature: String): String = Keys.derive("ss1", signature)

    override fun getSS2(signature: String): String = Keys.derive("ss2", signature)

    override fun getRegisterKey(signature: String): String = Keys.derive("rk", signature)

    override fun getRegisterKiv(signature: String): String = Keys.derive("rkiv", signature)

    companion object {
        private val modes = ConcurrentHashMap<Clash.OverrideSlot, TunnelState.Mode>()
        private val selections = ConcurrentHashMap<String, String>()
        private val logObservers = CopyOnWriteArrayList<ILogObserver>()

        /** A line of the stand-in's log: to android.util.Log and, on the caller's thread, to every subscriber. */
        internal fun log(line: String) {
            android.util.Log.d("ClashStandIn", line)
            for (observer in logObservers) {
                observer.newItem(LogMessage(line))
            }
        }
    }
}
