package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.ViewModelProvider
import com.cncat.vpn.service.remote.IClashManager
import com.cncat.vpn.service.remote.IProfileManager
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.BZYWebViewActivity

/**
 * Hosts the accelerate page (NewAccFragment). The shared connection state lives in
 * YMMainActivity's companion; the members here only forward to it.
 */
class NewMainActivity : BaseActivity() {
    private lateinit var mainAtyVM: MainAtyVM

    companion object {
        var newUuid: String?
            get() = YMMainActivity.newUuid
            set(value) {
                YMMainActivity.newUuid = value
            }
        var subed = false
        var profileBinder: IProfileManager?
            get() = YMMainActivity.profileBinder
            set(value) {
                YMMainActivity.profileBinder = value
            }
        var clashBinder: IClashManager?
            get() = YMMainActivity.clashBinder
            set(value) {
                YMMainActivity.clashBinder = value
            }
        var subUrl: String?
            get() = YMMainActivity.subUrl
            set(value) {
                YMMainActivity.subUrl = value
            }
        var newMainActGlo: Boolean
            get() = YMMainActivity.glo
            set(value) {
                YMMainActivity.glo = value
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_main_activity)
        YMMainActivity.bindRemote(this)
        newMainActGlo = MMKV.defaultMMKV().decodeBool("global_model", false)
        if (TextUtils.isEmpty(subUrl)) {
            subUrl = MMKV.defaultMMKV().decodeString("PROFILE_SUB_URL", "")
        }
        mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        observe(this, mainAtyVM)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_container, NewAccFragment())
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopUploadTimer()
    }

    fun goRechargeWeb() {
        startActivityForResult(Intent(this, MemberRechargeActivity::class.java), 1)
    }

    fun goBackupRechargeWeb() {
        startActivityForResult(Intent(this, MemberRechargeActivity::class.java), 1)
    }

    /** A paid recharge: the new expiry comes in through CHECK_LOGIN. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (BZYWebViewActivity.isPaid(resultCode)) {
            goCheckLogin()
        }
    }

    fun goCheckLogin() {
        mainAtyVM.checkLogin()
    }

    fun startUploadTimer() {
        YMMainActivity.startUploadTimer(mainAtyVM)
    }

    fun stopUploadTimer() {
        YMMainActivity.stopUploadTimer()
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.CHECK_LOGIN -> {
                val checkLoginRsp = httpStatus.rsp as CheckLoginRsp
                if (checkLoginRsp.code != 0) {
                    RxToast.info(resources.getString(R.string.QueryFailed))
                    return
                }
                if (PersonalInterface.storeLaterExpiry(checkLoginRsp.data)) {
                    RxToast.info(resources.getString(R.string.SuccessfullyUpdatedUserInformation))
                }
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_container)
                if (fragment is NewAccFragment) {
                    fragment.setExpireDate()
                }
            }

            else -> {}
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            RxToast.error(resources.getString(R.string.QueryFailed))
        }
    }
}
