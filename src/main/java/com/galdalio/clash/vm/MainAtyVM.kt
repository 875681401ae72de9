package com.galdalio.clash.vm

import com.galdalio.clash.act.PersonalInterface
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.tencent.mmkv.MMKV

class MainAtyVM : PublicViewMode() {

    private fun account(): MutableMap<String, String> {
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        return mutableMapOf(
            "phToken" to phToken,
            "phoneNumber" to phoneNumber
        )
    }

    fun getExpensesRecord(pageInfo: PersonalInterface.PageInfo) {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val map = account()
        map["page"] = pageInfo.page.toString()
        doAsync(HttpReqType.EXPENSES_RECORD) { api.expensesRecord(map) }
    }

    fun getSelectNodeInfo() {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val map = account()
        doAsync(HttpReqType.SelectNode) { api.selectNodeInfo(map) }
    }

    fun vipSign() {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val map = account()
        doAsync(HttpReqType.VIPSIGN) { api.vipSign(map) }
    }

    fun checkLogin() {
        val api = NetService.instances!!.createHttpsEncodeStr(HttpApi::class.java)
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java, CheckLoginCallback(api, account()))
    }

    fun appCheck() {
        val api = NetService.instances!!.createHttpsEncodeStr(HttpApi::class.java)
        val map = account()
        map["versionNo"] = "1046"
        map["versionType"] = "1"
        map["invitationCode"] = "5185"
        doAsync(HttpReqType.App_VERION_CHECK, AppCheckCallback(api, map))
    }

    fun getNotice() {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val map = account()
        doAsync(HttpReqType.NOTICE) { api.notice(map) }
    }

    fun getRechargePlans() {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val map = account()
        doAsync(HttpReqType.RECHARGE_PLANS) { api.rechargePlans(map) }
    }

    fun payOrder(planId: Int, payType: String) {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val map = account()
        map["planId"] = planId.toString()
        map["payType"] = payType
        doAsync(HttpReqType.PAY_ORDER) { api.payOrder(map) }
    }

    fun uploadHosts(hosts: List<String>) {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val phoneNumber = account()["phoneNumber"]!!
        doAsync(HttpReqType.UPLOAD_HOSTS) { api.uploadHosts(phoneNumber, hosts) }
    }

    fun downLoadFile(url: String, downLoadListener: DownLoadListener) {
        NetService.instances!!.downloadFile(url, downLoadListener)
    }
}
