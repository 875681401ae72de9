package com.galdalio.clash.view

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

/**
 * Short toasts without a Context argument. init(context) must run first (MainApplication.initUtil).
 */
@SuppressLint("StaticFieldLeak")
object RxToast {
    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun info(msg: String) {
        show(msg)
    }

    @JvmStatic
    fun error(msg: String) {
        show(msg)
    }

    @JvmStatic
    fun success(msg: String) {
        show(msg)
    }

    private fun show(msg: String) {
        Toast.makeText(appContext!!, msg, Toast.LENGTH_SHORT).show()
    }
}
