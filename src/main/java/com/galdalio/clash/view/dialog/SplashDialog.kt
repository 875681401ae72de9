package com.galdalio.clash.view.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.Window
import android.widget.TextView
import com.galdalio.clash.R

/**
 * First-start agreement dialog. Agree calls ClickListenerInterface.doConfirm; disagree closes
 * the dialog and the activity that showed it.
 */
class SplashDialog(@Suppress("UNUSED_PARAMETER") context: Context) {
    var dialog: Dialog? = null
    private var clickListener: ClickListenerInterface? = null

    fun showDialog(activity: Activity) {
        val view = LayoutInflater.from(activity).inflate(R.layout.splash_dialog_layout, null)
        view.findViewById<TextView>(R.id.but_agree).setOnClickListener {
            // No agreement link is opened here, so the url is empty.
            clickListener?.doConfirm("")
        }
        view.findViewById<TextView>(R.id.but_cancel).setOnClickListener {
            dismissDialog()
            activity.finish()
        }
        val d = Dialog(activity)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(view)
        d.setCancelable(false)
        dialog = d
        d.show()
    }

    fun setOnDialogClickListener(listener: ClickListenerInterface) {
        clickListener = listener
    }

    fun dismissDialog() {
        dialog?.dismiss()
    }

    interface ClickListenerInterface {
        fun doConfirm(url: String)
    }
}
