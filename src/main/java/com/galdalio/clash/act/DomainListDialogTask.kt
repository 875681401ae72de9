package com.galdalio.clash.act

import com.galdalio.clash.view.dialog.DialogDoMainChoose

class DomainListDialogTask(
    private val showDialog: Boolean,
    private val activity: YMMainActivity
) {
    fun run() {
        if (showDialog) {
            if (activity.dialogDoMainChoose == null)
                activity.dialogDoMainChoose = DialogDoMainChoose(activity)
            activity.dialogDoMainChoose?.let {
                if (!it.isShowing) {
                    activity.dialogDoMainChoose?.setOnTryButtonListener(DomainTryButtonListener(activity))
                    activity.dialogDoMainChoose?.setOnListItemListener(DomainListItemListener(activity))
                    activity.dialogDoMainChoose?.show()
                }
            }
        }
    }
}
