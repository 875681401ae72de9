package com.galdalio.clash.webview

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.galdalio.clash.host.BackendStandIn
import com.galdalio.clash.host.Host
import com.tencent.mmkv.MMKV
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private lateinit var backend: BackendStandIn

    @Before
    fun start() {
        backend = BackendStandIn(Host.installSignedApp()).also { it.start() }
        MMKV.defaultMMKV().encode("router_host", setOf(backend.origin))
        MMKV.defaultMMKV().encode("remember_username", "80000001")
    }

    @After
    fun stop() = backend.shutdown()

    private fun kefuPage() = Robolectric.buildActivity(CustomerServiceWebView::class.java).setup().get()

    private fun lastUrl(web: WebView) = shadowOf(web).lastLoadedUrl

    @Test
    fun kefuPageLoadsStandInUrlAndFallsBackToCachedHost() {
        val url = "${backend.origin}/kefu/index.html?lang=zh"
        val first = kefuPage()
        assertTrue(Host.idleUntil { lastUrl(first.webView) == url })
        assertEquals(url, MMKV.defaultMMKV().decodeString("kefu_host"))

        backend.answerOnce("api/app/kefu", MockResponse().setResponseCode(500))
        val second = kefuPage()
        assertTrue(Host.idleUntil { lastUrl(second.webView) == "$url&app_account=80000001" })
    }

    private fun payPage(extras: Intent.() -> Unit): BZYWebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BZYWebViewActivity::class.java).apply(extras)
        return Robolectric.buildActivity(BZYWebViewActivity::class.java, intent).setup().get()
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun eachPayTypeLoadsItsPage() {
        val url = "${backend.origin}/pay/wx?order=T1"
        val wx = payPage { putExtra("pay_type", "2"); putExtra("wx_pay_url", url); putExtra("wx_pay_outTradeNo", "T1") }
        assertEquals(url, lastUrl(wx.webView))
        assertEquals("https://test.example/", shadowOf(wx.webView).lastAdditionalHttpHeaders["Referer"])
        assertEquals("T1", wx.payOutTradeNo)

        // A pay-app link leaves for the app; a web link stays in the view.
        val client = shadowOf(wx.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(wx.webView, request(url)))
        assertTrue(client.shouldOverrideUrlLoading(wx.webView, request("weixin://wap/pay?prepayid=1")))
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(wx).nextStartedActivity.dataString)
        assertTrue(wx.isPayed)

        val ali = payPage { putExtra("pay_type", "1") }
        val docs = ali.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        assertEquals("file://" + File("$docs/html", "alipay.html").absolutePath, lastUrl(ali.webView))
        assertTrue(ali.webView.settings.allowFileAccess)
    }
}
