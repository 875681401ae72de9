/*
 * Process-wide state for the app. onCreate sets up MMKV, the logger and toasts, and keeps the
 * instance reachable through getApp. The companion holds the session's AES key and IV, which
 * AESUtil reads for every encrypt and decrypt, and the account data. These live in memory only, so
 * a new process starts without them until the setters run again. restartApp asks the user first
 * and then relaunches the app in a fresh task.
 */
package com.galdalio.clash.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.ViewModelStore
import com.galdalio.clash.R
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

class MainApplication : Application() {

    /** View models shared across screens (e.g. NodeChangeViewModel). */
    val processViewModelStore = ViewModelStore()

    override fun onCreate() {
        super.onCreate()
        // Assigned before initUtil, which reads app; in the other order RxToast would stay
        // uninitialised.
        app = this
        // Must come before any MMKV.defaultMMKV call, such as getOAID or NetService's base URL
        // lookup.
        MMKV.initialize(this)
        Logger.addLogAdapter(AndroidLogAdapter())
        initUtil()
    }

    interface OnRestartButtonListener {
        fun enterButton()
        fun cancelButton()
    }

    companion object {
        private var app: MainApplication? = null
        private var key2: String = ""
        private var iv2: String = ""
        private var userInfo: CheckLoginRsp.Data? = null

        @JvmStatic
        fun getApp(): MainApplication? = app

        @JvmStatic
        fun initUtil() {
            // Does nothing while app is null, that is, before onCreate has run.
            app?.let { RxToast.init(it) }
        }

        /** The OAID kept under MMKV "oaid", or "" when none was stored. */
        @JvmStatic
        fun getOAID(): String = MMKV.defaultMMKV().decodeString("oaid", "") ?: ""

        @JvmStatic
        fun setKEY2(value: String) {
            key2 = value
        }

        @JvmStatic
        fun getKEY2(): String = key2

        @JvmStatic
        fun setIV2(value: String) {
            iv2 = value
        }

        @JvmStatic
        fun getIV2(): String = iv2

        @JvmStatic
        fun setUserInfo(data: CheckLoginRsp.Data) {
            userInfo = data
        }

        /**
         * Asks whether to restart. Sure: enterButton(), then the app's launch screen is started in a
         * new task and the current one finishes. Cancel: cancelButton().
         */
        @JvmStatic
        fun restartApp(activity: Activity, listener: OnRestartButtonListener) {
            val dialog = RxDialogSureCancel(activity)
            dialog.setContent(activity.getString(R.string.sure_restart))
            dialog.setSureListener {
                dialog.cancel()
                listener.enterButton()
                val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                if (intent != null) {
                    // CLEAR_TASK with NEW_TASK removes the task's existing activities, so the
                    // launch screen becomes its only root.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }
                // Runs even when no launch intent was found, so the sure button always closes this
                // screen.
                activity.finish()
            }
            dialog.setCancelListener {
                dialog.cancel()
                listener.cancelButton()
            }
            dialog.show()
        }
    }
}
