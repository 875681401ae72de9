package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Window

open class RxDialog : Dialog {

    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context, cancelable, cancelListener)

    constructor(context: Context) : super(context)

    /**
     * alpha: window transparency (0..1); gravity: window gravity (android.view.Gravity).
     */
    constructor(context: Context?, alpha: Float, gravity: Int) : super(context!!) {
        val params = window?.attributes
        if (params != null) {
            params.alpha = alpha
            params.gravity = gravity
            window?.attributes = params
        }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
