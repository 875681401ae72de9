package com.galdalio.clash.act

import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogDoMainChoose

class DomainListItemListener(private val activity: YMMainActivity) :
    DialogDoMainChoose.OnListItemListener {
    override fun listItemClick() {
        RxToast.info(activity.getString(R.string.StorageSuccessful))
        MainApplication.restartApp(activity, RestartDialogListener(activity))
    }
}
