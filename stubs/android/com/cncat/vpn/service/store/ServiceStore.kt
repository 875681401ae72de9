// Stand-in for the service settings store of the maker's VPN service (not served), backed by its own
// SharedPreferences. nodes: JSON array of JSON strings, each a serialized ClashNodebBean, written by the
// profile manager before it broadcasts Intents.ACTION_NODE_LIST.
package com.cncat.vpn.service.store

import android.content.Context
import com.cncat.vpn.service.model.AccessControlMode

class ServiceStore(context: Context) {
    private val prefs = context.getSharedPreferences("cncat_vpn_service", Context.MODE_PRIVATE)

    var nodes: String?
        get() = prefs.getString("nodes", null)
        set(value) {
            prefs.edit().putString("nodes", value).apply()
        }

    fun setYM(b: Boolean) {
        prefs.edit().putBoolean("ym", b).apply()
    }

    fun setAccessControlMode(m: AccessControlMode) {
        prefs.edit().putString("access_control_mode", m.name).apply()
    }
}
