package com.galdalio.clash.act

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.net.http.HttpApi
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Finds the backend host list: asks each bootstrap origin (R.string.bootstrap_hosts, comma-separated)
 * in turn for the list of origins. The first one that answers with a non-empty list wins: the list
 * goes to MMKV "router_host" and the callback gets true. If none answers, it gets false.
 * The work runs on Dispatchers.IO in the view model's scope; the callback is called on that
 * background thread.
 */
class SplashHelper(private val vm: ViewModel) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    fun getHostWithFallback(callback: (Boolean) -> Unit) {
        val origins = MainApplication.getApp()!!.getString(R.string.bootstrap_hosts)
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        vm.viewModelScope.launch(Dispatchers.IO) {
            for (origin in origins) {
                val hosts = fetchHosts(origin) ?: continue
                MMKV.defaultMMKV().encode("router_host", hosts)
                callback(true)
                return@launch
            }
            callback(false)
        }
    }

    private fun fetchHosts(origin: String): Set<String>? {
        return try {
            val url = origin.trimEnd('/') + "/" + HttpApi.HOST_LIST_PATH.trimStart('/')
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    return null
                }
                val array = JsonParser.parseString(response.body?.string() ?: "").asJsonArray
                val hosts = LinkedHashSet<String>()
                for (element in array) {
                    hosts.add(element.asString.trimEnd('/'))
                }
                if (hosts.isEmpty()) null else hosts
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
