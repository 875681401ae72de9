// Stand-in for com.github.gzuliyujiang.oaid.DeviceID (Android_CN_OAID, a device-id SDK that is not served).
// This device has no OAID provider, so every request ends in onOAIDGetError.
package com.github.gzuliyujiang.oaid

import android.content.Context

object DeviceID {
    @JvmStatic
    fun getOAID(context: Context, getter: IGetter) {
        // Fails at once, while the library first queries the device's OAID provider.
        getter.onOAIDGetError(UnsupportedOperationException("OAID is not supported on this device"))
    }
}
