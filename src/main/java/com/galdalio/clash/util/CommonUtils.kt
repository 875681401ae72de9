package com.galdalio.clash.util

import com.galdalio.clash.app.MainApplication

object CommonUtils {
    @JvmStatic
    fun getApp(): MainApplication = MainApplication.getApp()!!
}
