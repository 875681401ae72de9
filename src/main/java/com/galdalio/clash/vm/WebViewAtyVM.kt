package com.galdalio.clash.vm

import androidx.lifecycle.viewModelScope
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.NetService
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebViewAtyVM : PublicViewMode() {

    /** Asks the backend for the customer-service page address; err()/suc(body) run on the main thread. */
    fun getYmKefuHost(callback: AsyncBodyCallback) {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        viewModelScope.launch(Dispatchers.Main) {
            val body = try {
                withContext(Dispatchers.IO) { api.kefuHost(mapOf("phoneNumber" to phoneNumber)) }
            } catch (e: Exception) {
                null
            }
            if (body.isNullOrBlank()) {
                callback.err()
            } else {
                callback.suc(body.trim())
            }
        }
    }
}
