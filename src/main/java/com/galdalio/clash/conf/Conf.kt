/*
 * Holds the log tag and the name under which the subscription profile is kept.
 */
package com.galdalio.clash.conf

import android.content.Context

object Conf {
    const val TAG = "ClashConf"

    /** Name of the app's subscription profile in the profile manager. */
    @JvmStatic
    fun getClashConfName(context: Context?): String = "subscription"
}
