package com.galdalio.clash.view.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R

/**
 * A message with a sure and a cancel button. Neither button closes the dialog by itself; the
 * listeners decide.
 */
class RxDialogSureCancel(context: Context?) : RxDialog(context!!) {
    private val messageView: TextView
    private val sureView: TextView
    private val cancelView: TextView

    init {
        val view = LayoutInflater.from(this.context).inflate(R.layout.dialog_sure_false, null)
        messageView = view.findViewById(R.id.tv_content)
        sureView = view.findViewById(R.id.tv_sure)
        cancelView = view.findViewById(R.id.tv_cancel)
        setContentView(view)
    }

    fun setContent(content: String) {
        messageView.text = content
    }

    fun setSureListener(listener: View.OnClickListener) {
        sureView.setOnClickListener(listener)
    }

    fun setCancelListener(listener: View.OnClickListener) {
        cancelView.setOnClickListener(listener)
    }
}
