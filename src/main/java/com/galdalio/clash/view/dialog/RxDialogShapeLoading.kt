package com.galdalio.clash.view.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.galdalio.clash.R

class RxDialogShapeLoading(context: Context) : RxDialog(context) {
    private val messageView: TextView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_shape_loading_view, null)
        messageView = view.findViewById(R.id.tv_dialog_msg)
        setContentView(view)
        setCanceledOnTouchOutside(false)
    }

    fun setMessage(message: String) {
        messageView.text = message
    }
}
