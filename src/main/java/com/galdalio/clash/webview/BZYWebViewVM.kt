package com.galdalio.clash.webview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.NetService
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BZYWebViewVM : ViewModel() {

    /** Asks the backend whether the order is paid; the callback runs on the main thread (false on error). */
    fun checkPayStatus(outTradeNo: String, callback: (Boolean) -> Unit) {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val params = mapOf(
            "phToken" to (MMKV.defaultMMKV().decodeString("ph_token", "") ?: ""),
            "phoneNumber" to (MMKV.defaultMMKV().decodeString("remember_username", "") ?: ""),
            "outTradeNo" to outTradeNo
        )
        viewModelScope.launch(Dispatchers.Main) {
            val paid = try {
                withContext(Dispatchers.IO) {
                    val rsp = api.payStatus(params)
                    rsp.get("code")?.asString == "1000" &&
                        rsp.getAsJsonObject("data")?.get("paid")?.asBoolean == true
                }
            } catch (e: Exception) {
                false
            }
            callback(paid)
        }
    }
}
