package com.galdalio.clash.webview

import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.act.MemberRechargeActivity
import com.galdalio.clash.act.PersonalInterface
import com.galdalio.clash.act.signIn
import com.galdalio.clash.host.BackendStandIn
import com.galdalio.clash.host.Host
import com.tencent.mmkv.MMKV
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private lateinit var backend: BackendStandIn
    private lateinit var signature: String

    @Before
    fun start() {
        signature = Host.installSignedApp()
        backend = BackendStandIn(signature).also { it.start() }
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
        assertTrue(Host.idleUntil { lastUrl(first.webView) == "$url&app_account=80000001" })
        assertEquals(url, MMKV.defaultMMKV().decodeString("kefu_host"))

        backend.answerOnce("api/app/kefu", MockResponse().setResponseCode(500))
        val second = kefuPage()
        assertTrue(Host.idleUntil { lastUrl(second.webView) == "$url&app_account=80000001" })
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Picks the first plan and [payType] on the recharge page, pays, and opens the payment page it starts. */
    private fun order(recharge: MemberRechargeActivity, payType: Int): ActivityController<BZYWebViewActivity> {
        val plans = recharge.findViewById<RecyclerView>(R.id.rv_recharge_list)
        assertTrue(Host.idleUntil { plans.adapter!!.itemCount == backend.plans.size })
        plans.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        plans.layout(0, 0, 1080, 1920)
        plans.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        recharge.findViewById<View>(payType).performClick()
        recharge.findViewById<View>(R.id.tv_pay).performClick()
        return Host.follow(recharge, BZYWebViewActivity::class.java)!!
    }

    @Test
    fun rechargeRowOrdersAndThePaymentPageChecksTheOrderAfterThePayApp() {
        signIn(backend, signature, "13800000002")
        val profile = Robolectric.buildActivity(PersonalInterface::class.java).setup().get()
        profile.findViewById<View>(R.id.ClRecharge).performClick()
        val recharge = Host.follow(profile, MemberRechargeActivity::class.java)!!.get()

        // Alipay: the order's pay page is written to alipay.html and loaded from there.
        val ali = order(recharge, R.id.rb_alipay).get()
        val file = File("${ali.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/html", "alipay.html")
        assertEquals("file://" + file.absolutePath, lastUrl(ali.webView))
        assertTrue(ali.webView.settings.allowFileAccess)
        assertTrue(file.readText().contains(backend.orders.values.single { it.payType == "1" }.appLink))

        val wx = order(recharge, R.id.rb_wxpay)
        val page = wx.get()
        val order = backend.orders.values.single { it.payType == "2" }
        assertEquals(backend.plans[0], order.plan)
        val url = "${backend.origin}/pay/page/${order.outTradeNo}"
        assertEquals(url, lastUrl(page.webView))
        assertEquals("https://test.example/", shadowOf(page.webView).lastAdditionalHttpHeaders["Referer"])
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webView.settings.mixedContentMode)

        // A web link stays in the view; the pay page's pay-app link leaves for the app.
        val client = shadowOf(page.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request(url)))
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request(order.appLink)))
        assertEquals(order.appLink, shadowOf(page).nextStartedActivity.dataString)

        // Back from the pay app while unpaid: five checks, then the page stays.
        wx.pause().stop().restart().resume()
        assertTrue(Host.idleUntil { ShadowToast.showedToast(page.getString(R.string.NoPaymentReceipt)) })
        assertEquals(5, backend.requests("api/pay/status").size)
        assertFalse(page.isFinishing)

        backend.markOrderPaid(order.outTradeNo)
        wx.pause().stop().restart().resume()
        assertTrue(Host.idleUntil { page.isFinishing })
        assertEquals(BZYWebViewActivity.WX_PAY_SUCCESS, shadowOf(page).resultCode)

        // The paid result goes back through the recharge page to the profile, which takes in the new expiry.
        shadowOf(recharge).receiveResult(page.intent, shadowOf(page).resultCode, null)
        assertTrue(recharge.isFinishing)
        shadowOf(profile).receiveResult(recharge.intent, shadowOf(recharge).resultCode, null)
        val expiry = backend.accounts.getValue("13800000002").expiry
        assertTrue(Host.idleUntil { MMKV.defaultMMKV().decodeLong("vpn_valid_period") == expiry })
        assertFalse(MMKV.defaultMMKV().decodeBool("expired", true))
        val date = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).format(expiry)
        assertEquals(date, profile.findViewById<TextView>(R.id.TVExpirationDate).text.toString())
    }
}
