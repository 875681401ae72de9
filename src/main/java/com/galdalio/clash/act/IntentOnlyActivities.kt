package com.galdalio.clash.act

import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity

// Screens that the given code only starts by Intent: each shows its layout and nothing more.

class ChangePwdActivity : BaseActivity(R.layout.activity_change_pwd)

class ActivityActivity : BaseActivity(R.layout.layout_activity_activity)

class SetUpActivity : BaseActivity(R.layout.set_up_layout)

class LossPreventionActivity : BaseActivity(R.layout.layout_activity_losspre)

class ShareActivity : BaseActivity(R.layout.layout_activity_share)

class LoginActivity : BaseActivity(R.layout.layout_activity_login)

class RegisterActivity : BaseActivity(R.layout.activity_register)
