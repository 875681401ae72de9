/*
 * Switches the session override to global mode, waits for the GLOBAL proxy group to appear, then
 * selects the given node in it.
 */
package com.galdalio.clash.act

import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.TunnelState
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

suspend fun SelectGlobalProxy(selected_name: Ref.ObjectRef<String>) {
    val binder = YMMainActivity.clashBinder
    if (binder == null) {
        return
    }

    var slot = Clash.OverrideSlot.Session
    var overrideConfiguration = binder.queryOverride(slot)
    overrideConfiguration.setMode(TunnelState.Mode.Global)
    binder.patchOverride(slot, overrideConfiguration)
    delay(3000)
    // Wait for the GLOBAL group to appear, at most four checks
    for (index in 0..3) {
        var names = binder.queryProxyGroupNames(false)
        if (!names.isEmpty() && names[0]?.equals("GLOBAL") == true) {
            Log.d("repeat end")
            break;
        } else {
            Log.d("repeat agent")
            delay(1000)
        }

    }
    // The selector is patched whether or not the loop saw GLOBAL first. In the worst case this
    // happens after roughly 3 + 4×1 = 7 seconds of waiting.
    binder.patchSelector("GLOBAL", selected_name.element);
}
