/*
 * Restores the saved node after Clash starts: in rule mode it selects the stored node name in the
 * first proxy group, skipping GLOBAL. With checkOnly it only refreshes the node list while Clash
 * runs.
 */
package com.galdalio.clash.act

import android.text.TextUtils
import android.util.Log
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.TunnelState
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.delay

suspend fun RestoreSelectedNode(activity: YMMainActivity, checkOnly: Boolean) {
    if (checkOnly) {
        if (YMMainActivity.clashRunning) {
            activity.getNodes()
        }
        return
    }
    if (!YMMainActivity.clashRunning) {
        return
    }
    delay(1000)
    val binder = YMMainActivity.clashBinder
    if (binder == null) {
        return
    }
    var names = binder.queryProxyGroupNames(false)
    Log.i(activity.tag, "checkGlo names==>" + names)
    if (names.isEmpty()) {
        return
    }
    // A missing or null saved name becomes empty, so the next check returns without changing the
    // selector.
    val selected_name =
        MMKV.defaultMMKV().decodeString("node_select_name_key", "") ?: ""
    Log.i(activity.tag, "selected_name ==>" + selected_name)
    if (TextUtils.isEmpty(selected_name)) {
        return
    }
    var slot = Clash.OverrideSlot.Session
    var overrideConfiguration = binder.queryOverride(slot)
    // Rule mode is patched into the session override before the selection, and there is a
    // half-second pause before the selector call.
    overrideConfiguration.setMode(TunnelState.Mode.Rule)
    binder.patchOverride(slot, overrideConfiguration)
    delay(500)
    // Skip the GLOBAL group when another group follows it
    var group_name = names[0]
    if (names.size >= 2 && "GLOBAL" == group_name) {
        group_name = names[1]
    }
    binder.patchSelector(group_name, selected_name)
}
