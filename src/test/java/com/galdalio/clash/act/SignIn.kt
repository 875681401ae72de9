/*
 * Registers and logs in a phone number against the backend and keeps the username and ph_token the
 * way the splash screen does. Before any call, it points router_host at the backend and sets
 * MainApplication's KEY2 and IV2 from the app signature.
 */
package com.galdalio.clash.act

import com.cncat.vpn.service.ClashManager
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.host.BackendStandIn
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.AESUtil
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** Registers and logs in [phone] with the backend stand-in and keeps what SplashActivity keeps of it. */
fun signIn(backend: BackendStandIn, signature: String, phone: String) {
    val kv = MMKV.defaultMMKV()
    kv.encode("router_host", setOf(backend.origin))
    kv.encode("languageInfo", "English")
    val keys = ClashManager(RuntimeEnvironment.getApplication())
    MainApplication.setKEY2(keys.getSS1(signature))
    MainApplication.setIV2(keys.getSS2(signature))
    val api = NetService.instances!!.createHttps(HttpApi::class.java)
    runBlocking {
        api.register(mapOf("phoneNumber" to phone, "password" to "123456", "checkPassword" to "123456"))
        // The login fields go as hex text of AES-encrypted bytes; registration sends plain values.
        val hex = { s: String -> AESUtil.byteArrayToHexStr(AESUtil.encrypt(s)) }
        val login = api.login(mapOf("phoneNumber" to hex(phone), "password" to hex("123456"), "osType" to "android"))
        kv.encode("remember_username", phone)
        kv.encode("ph_token", login.data?.phToken)
    }
}
