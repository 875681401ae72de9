/*
 * Owns the single OkHttp client and builds Retrofit services on it. The backend host is picked
 * from MMKV every time a service is created, so a host change takes effect on the next call.
 * Downloads use the same client: the body streams into the cache directory, and progress, errors
 * and the final path are posted to the main thread.
 */
package com.galdalio.clash.net.http

import android.os.Handler
import android.os.Looper
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.listener.DownLoadListener
import com.tencent.mmkv.MMKV
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Retrofit services for the backend. The base URL is read on each create: MMKV "current_host" when
 * set, else the first (sorted) entry of "router_host", else the first bootstrap address.
 */
class NetService private constructor() {

    companion object {
        /**
         * Created on first access and then shared.
         */
        val instances: NetService? by lazy { NetService() }
    }

    /**
     * Shared by every Retrofit instance and every download, so they use the same connection pool
     * and timeouts.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun baseUrl(): String {
        val kv = MMKV.defaultMMKV()
        var host = kv.decodeString("current_host", "") ?: ""
        if (host.isEmpty()) {
            // The router set is sorted because a Set has no fixed order, which keeps the choice
            // stable. The bootstrap resource is a comma-separated list, and its first entry is
            // used, trimmed.
            host = kv.decodeStringSet("router_host")?.sorted()?.firstOrNull()
                ?: MainApplication.getApp()!!.getString(R.string.bootstrap_hosts).split(",")[0].trim()
        }
        // Retrofit needs a base URL that ends in "/", so one is appended when missing.
        return if (host.endsWith("/")) host else "$host/"
    }

    /**
     * Scalars is registered first so String answers stay raw text; everything else falls through
     * to Gson.
     */
    private fun retrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl())
        .client(client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun <T> createHttps(clazz: Class<T>): T = retrofit().create(clazz)

    /** For calls whose answer is encrypted text (String methods, read by PublicViewMode.doAsyncEncodeStr). */
    fun <T> createHttpsEncodeStr(clazz: Class<T>): T = retrofit().create(clazz)

    /** Downloads url into the app's cache dir "download/"; the listener is called on the main thread. */
    fun downloadFile(url: String, listener: DownLoadListener) {
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            // A malformed url is reported like a network error, on the main thread, instead of
            // throwing.
            mainHandler.post { listener.error(e.message ?: url) }
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { listener.error(e.message ?: e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return.
                response.use {
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        mainHandler.post { listener.error("HTTP ${response.code}") }
                        return
                    }
                    try {
                        val dir = File(MainApplication.getApp()!!.cacheDir, "download")
                        dir.mkdirs()
                        // The last non-empty path segment names the file; a URL without one falls
                        // back to update.apk. An existing file with that name is overwritten.
                        val name = response.request.url.pathSegments.lastOrNull { it.isNotEmpty() } ?: "update.apk"
                        val file = File(dir, name)
                        // Is -1 when the server gives no length, and then no intermediate progress
                        // is posted.
                        val total = body.contentLength()
                        var done = 0L
                        var lastProgress = -1
                        body.byteStream().use { input ->
                            file.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val n = input.read(buffer)
                                    if (n < 0) break
                                    output.write(buffer, 0, n)
                                    done += n
                                    if (total > 0) {
                                        // For example, 512 of 2048 bytes gives 25. A value is
                                        // posted only when the whole percentage changes, so there
                                        // are at most 101 posts.
                                        val progress = (done * 100 / total).toInt()
                                        if (progress != lastProgress) {
                                            lastProgress = progress
                                            mainHandler.post { listener.loading(progress) }
                                        }
                                    }
                                }
                            }
                        }
                        // Guarantees a final 100 before finish, for example when the length was
                        // unknown.
                        if (lastProgress != 100) {
                            mainHandler.post { listener.loading(100) }
                        }
                        mainHandler.post { listener.finish(file.absolutePath) }
                    } catch (e: Exception) {
                        mainHandler.post { listener.error(e.message ?: e.toString()) }
                    }
                }
            }
        })
    }
}
