// Stand-in for com.cncat.vpn.service.remote.IClashManager, the clash-manager binder of the maker's VPN
// service (not served). Only the members the app calls.
package com.cncat.vpn.service.remote

import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.ConfigurationOverride

interface IClashManager {
    suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride

    suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)

    suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>

    suspend fun patchSelector(group: String, name: String)

    suspend fun subscribeLogcat(observer: ILogObserver)

    fun unsubscribeLogcat()

    fun getSS1(signature: String): String

    fun getSS2(signature: String): String

    fun getRegisterKey(signature: String): String

    fun getRegisterKiv(signature: String): String
}
