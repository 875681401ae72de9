package com.galdalio.clash.view.dialog

import android.content.Context

class DialogAgreementPrivacyChoose(context: Context) : RxDialog(context)
