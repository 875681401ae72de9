// Stand-in for com.tencent.mmkv.MMKV (Tencent's key-value store). The served AAR holds only Android
// native libraries, which can't load on the JVM, so this stand-in keeps the values in SharedPreferences.
// Only the members the app calls.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun decodeLong(key: String): Long = decodeLong(key, 0L)

    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun decodeStringSet(key: String): Set<String>? = decodeStringSet(key, null)

    // A copy, so callers may change the set they get.
    fun decodeStringSet(key: String, defaultValue: Set<String>?): Set<String>? =
        prefs.getStringSet(key, null)?.let { HashSet(it) } ?: defaultValue

    // A null value removes the key.
    fun encode(key: String, value: String?): Boolean {
        prefs.edit().putString(key, value).apply()
        // Always true here, while MMKV's encode returns whether the write succeeded.
        return true
    }

    fun encode(key: String, value: Boolean): Boolean {
        prefs.edit().putBoolean(key, value).apply()
        return true
    }

    fun encode(key: String, value: Long): Boolean {
        prefs.edit().putLong(key, value).apply()
        return true
    }

    fun encode(key: String, value: Set<String>?): Boolean {
        prefs.edit().putStringSet(key, value).apply()
        return true
    }

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        private const val PREFS_NAME = "mmkv.default"
        private var appContext: Context? = null

        /** Returns the root directory name, like the library. */
        @JvmStatic
        fun initialize(context: Context): String {
            // Only keeps the context, while MMKV's initialize also loads its native library.
            appContext = context.applicationContext ?: context
            return context.filesDir.absolutePath + "/mmkv"
        }

        // Looked up on each call, so a new Application (a new Robolectric test) gets its own store.
        @JvmStatic
        fun defaultMMKV(): MMKV {
            val context = appContext ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return MMKV(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }
    }
}
