package com.galdalio.clash.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.tencent.mmkv.MMKV
import java.util.UUID

object Utils {
    private val connectionTarget = Regex("-->\\s*([^\\s:]+)")

    /**
     * The destination host of a connection log line ("... --> host:port ..."), or null when the
     * line names none.
     */
    @JvmStatic
    fun getDomainNameFromString(s: String): String? =
        connectionTarget.find(s)?.groupValues?.get(1)

    /** A random number from min to max, both included. */
    @JvmStatic
    fun generateRandomTwoDigitNumber(min: Int, max: Int): Int = (min..max).random()

    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    fun setLayoutMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val params = view.layoutParams
        if (params is ViewGroup.MarginLayoutParams) {
            params.setMargins(left, top, right, bottom)
            view.layoutParams = params
        }
    }

    /** ANDROID_ID; without one, a random UUID made once and kept in MMKV "unique_id". */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getUniqueID(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) {
            return androidId
        }
        val mmkv = MMKV.defaultMMKV()
        var stored = mmkv.decodeString("unique_id", "")
        if (stored.isNullOrEmpty()) {
            stored = UUID.randomUUID().toString()
            mmkv.encode("unique_id", stored)
        }
        return stored
    }
}
