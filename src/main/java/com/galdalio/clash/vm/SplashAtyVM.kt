/*
 * Builds the request for each start-up call (splash background, login, registration, version check
 * and login-state check) and hands it to the PublicViewMode async helpers, with a callback that
 * wraps a freshly created HttpApi. Every method creates its API from the NetService singleton, so
 * that singleton must exist first or the !! throws. appCheck and checkLogin read the stored phone
 * token and remembered user name from the default MMKV store and use the encoded-string client.
 * Downloads bypass the helpers and go straight to NetService with the caller's listener.
 */
package com.galdalio.clash.vm

import com.cncat.vpn.common.log.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class SplashAtyVM : PublicViewMode() {
    fun getSplashBg() {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.SplashBg, SplashBgCallback(api))
    }

    /**
     * The credentials are sent under the keys phoneNumber and password, together with a fixed
     * osType of "android"; the map goes to LoginCallback unchanged.
     */
    fun login(username: String, password: String) {
        val params = mutableMapOf(
            "phoneNumber" to username,
            "password" to password,
            "osType" to "android"
        )
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.LOGIN, LoginCallback(api, params))
    }

    fun register(params: Map<String, String>) {
        android.util.Log.e("data", "register ....")
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        doAsync(HttpReqType.REGISTER, RegisterCallback(api, params))
    }


    fun registerByEncryption(params: Map<String, String>) {
        android.util.Log.e("data", "register ....")
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        // Unlike register, the whole map is serialized by Gson into one JSON body with a UTF-8
        // JSON media type, though both report under HttpReqType.REGISTER.
        val data = Gson().toJson(params).toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.REGISTER, RegisterEncryptedCallback(api, data))
    }



    fun appCheck() {
        val api = NetService.instances!!.createHttpsEncodeStr(HttpApi::class.java)
        // Missing MMKV entries fall back to empty strings, so the request is still sent, with a
        // blank token or phone number.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to phToken,
            "phoneNumber" to phoneNumber,
            "versionNo" to "1046",
            "versionType" to "1",
            "invitationCode" to "5185"
        )
        Log.d("appCheck==>$map")
        doAsync(HttpReqType.App_VERION_CHECK, AppCheckCallback(api, map))
    }

    fun checkLogin() {
        val api = NetService.instances!!.createHttpsEncodeStr(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to phToken,
            "phoneNumber" to phoneNumber
        )
        // Only this call parses its response into CheckLoginRsp, through doAsyncEncodeStr; the
        // others use doAsync.
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java, CheckLoginCallback(api, map))
    }
    fun downLoadFile(url: String, downLoadListener: DownLoadListener){
        NetService.instances!!.downloadFile(url,downLoadListener)
    }
}
