package com.galdalio.clash.act

import com.galdalio.clash.app.MainApplication

class RestartDialogListener(private val activity: YMMainActivity) :
    MainApplication.OnRestartButtonListener {
    override fun enterButton() {}
    override fun cancelButton() {
        activity.dialogDoMainChoose?.dismiss()
    }
}
