/*
 * Network work for connections. Three status reports go to the backend through
 * PublicViewMode.doAsync, carrying the stored account fields, so observers receive HttpStatus
 * values. A Clash subscription is fetched directly with OkHttp, and its YAML is turned into
 * ClashNodebBean entries. That node list goes straight to an AsyncCallBackListener instead of
 * through the status flow.
 */
package com.galdalio.clash.fragment

import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.tencent.mmkv.MMKV
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class AccelerateViewModel : PublicViewMode() {

    private fun account(): MutableMap<String, String> {
        // Missing MMKV entries give empty strings, so the map always has all three keys.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        return mutableMapOf(
            "phToken" to phToken,
            "phoneNumber" to phoneNumber,
            "osType" to "android"
        )
    }

    /** Reports a connection start; the answer carries the connection id. */
    fun appStartupStatus() {
        // The service is created per call, so it uses whatever backend host NetService resolves at
        // that moment.
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val map = account()
        doAsync(HttpReqType.AppStartupStatus) { api.appStartupStatus(map) }
    }

    fun appStopStatus(id: Int) {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val map = account()
        map["id"] = id.toString()
        doAsync(HttpReqType.AppStopStatus) { api.appStopStatus(map) }
    }

    /** Reports that connection id is up (the node answered). */
    fun appUpStatus(id: Int) {
        val api = NetService.instances!!.createHttps(HttpApi::class.java)
        val map = account()
        map["id"] = id.toString()
        doAsync(HttpReqType.AppUpStatus) { api.appUpStatus(map) }
    }

    /**
     * Fetches the subscription at url and hands its proxies (Clash YAML "proxies", with the
     * "proxy-groups" entry that lists each) to listener.suc as a MutableList<ClashNodebBean>.
     * Called on OkHttp's thread.
     */
    fun getSubscriptionNodes(url: String, listener: AsyncCallBackListener) {
        val request = try {
            // A malformed url is reported through listener.err at once, on the caller's thread,
            // and nothing is sent.
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            listener.err(e.message ?: url, e)
            return
        }
        NetService.instances!!.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.err(e.message ?: e.toString(), e)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // Closed before faild, so the listener can read the code and headers but not
                    // the body.
                    response.close()
                    listener.faild(response)
                    return
                }
                val nodes = try {
                    parseNodes(response.body?.string() ?: "")
                } catch (e: Exception) {
                    listener.err(e.message ?: e.toString(), e)
                    return
                } finally {
                    response.close()
                }
                // Kept outside the try, so an exception thrown by suc is not reported back as err.
                listener.suc(nodes)
            }
        })
    }

    private fun parseNodes(text: String): MutableList<ClashNodebBean> {
        // SafeConstructor builds only plain maps, lists and scalars. Empty text or a non-map root
        // gives an empty map, and so an empty list.
        val root = Yaml(SafeConstructor(LoaderOptions())).load<Any?>(text) as? Map<*, *> ?: emptyMap<Any?, Any?>()
        val proxies = (root["proxies"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        val groups = (root["proxy-groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        val nodes = mutableListOf<ClashNodebBean>()
        for (p in proxies) {
            // Entries without a name are skipped.
            val name = p["name"]?.toString() ?: continue
            // The first group whose proxies list contains the name wins; a node in no group gets
            // "".
            val group = groups.firstOrNull { (it["proxies"] as? List<*>)?.contains(name) == true }
                ?.get("name")?.toString() ?: ""
            // A port of 443 or "443" both become 443 through toString; a port that can't be parsed
            // becomes 0. Country, delay and selected start as "", 0 and false.
            nodes.add(
                ClashNodebBean(
                    name,
                    p["type"]?.toString() ?: "",
                    p["server"]?.toString() ?: "",
                    p["port"]?.toString()?.toIntOrNull() ?: 0,
                    "",
                    group,
                    0,
                    false
                )
            )
        }
        return nodes
    }
}
