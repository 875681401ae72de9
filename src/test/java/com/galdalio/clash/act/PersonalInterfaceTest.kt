/*
 * Robolectric tests of PersonalInterface for an account that signIn registers and logs in before
 * each test. checkLogin repeats the splash screen's check-login call: it decrypts the answer,
 * parses it with Gson, and stores expired and vpn_valid_period. build passes that stored expiry,
 * formatted as an English date, in the ExpirationDate extra. The tests cover the paid profile and
 * the sign-in bonus, refusals while expired, answers that arrive before onStart, the app-mode
 * popup, and the links to other pages.
 */
package com.galdalio.clash.act

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.host.BackendStandIn
import com.galdalio.clash.host.Host
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.webview.CustomerServiceWebView
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PersonalInterfaceTest {
    private val phone = "13800000001"
    private lateinit var backend: BackendStandIn
    private val kv get() = MMKV.defaultMMKV()
    /**
     * The getter asks the NetService singleton for a new HttpApi on each access; the !! throws if
     * NetService has not been set up.
     */
    private val api get() = NetService.instances!!.createHttps(HttpApi::class.java)

    @Before
    fun logIn() {
        // Only these two companion fields are reset here, so the mode test can set clashRunning
        // without earlier state getting in the way.
        YMMainActivity.clashRunning = false
        YMMainActivity.newUuid = null
        val sig = Host.installSignedApp()
        backend = BackendStandIn(sig).also { it.start() }
        signIn(backend, sig, phone)
    }

    @After
    fun stop() = backend.shutdown()

    /** SplashActivity's check-login step: stores expired and vpn_valid_period from the backend's answer. */
    private fun checkLogin() = runBlocking {
        // signIn stored ph_token, and the !! throws if the login answer carried none.
        val params = mapOf("phToken" to kv.decodeString("ph_token")!!, "phoneNumber" to phone)
        val rsp = Gson().fromJson(AESUtil.decrypt(api.checkLogin(params)), CheckLoginRsp::class.java)
        // A missing expired value counts as expired; rsp.data!! throws when the answer has no
        // data.
        kv.encode("expired", rsp.data!!.expired ?: true)
        kv.encode("vpn_valid_period", rsp.data!!.vpnExpireTime)
    }

    /**
     * A fixed pattern and English locale make the text independent of the device's locale, so
     * tests can compare it exactly.
     */
    private fun english(millis: Long) = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).format(millis)

    /**
     * Returns the controller rather than the activity, so a test can step through the lifecycle by
     * hand.
     */
    private fun build() = Robolectric.buildActivity(
        PersonalInterface::class.java,
        Intent(RuntimeEnvironment.getApplication(), PersonalInterface::class.java)
            .putExtra("ExpirationDate", english(kv.decodeLong("vpn_valid_period")))
    )

    private fun open(): PersonalInterface = build().setup().get()

    private fun PersonalInterface.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun profileShowsStandInAccountAndSignInExtendsExpiry() {
        // The paid expiry is ten days ahead (10 × 86,400,000 ms).
        backend.grantPaidExpiry(phone, System.currentTimeMillis() + 10 * 86_400_000L)
        checkLogin()
        val before = kv.decodeLong("vpn_valid_period")
        val page = open()
        assertEquals("到期时间：" + english(before), page.text(R.id.TVExpirationDate))
        assertEquals(phone, page.text(R.id.UserNumber))
        assertTrue(Host.idleUntil { page.text(R.id.userState) == "VIP用户" })
        assertTrue(Host.idleUntil { page.findViewById<View>(R.id.clLocation).visibility == View.VISIBLE })

        page.findViewById<View>(R.id.ClQD).performClick()
        // Signing in adds 30 minutes, 30 × 60,000 = 1,800,000 ms, to the stored expiry, and the
        // label shows the new date.
        val after = before + 30 * 60_000L
        assertTrue(Host.idleUntil { kv.decodeLong("vpn_valid_period") == after })
        assertTrue(Host.idleUntil { page.text(R.id.TVExpirationDate) == english(after) })
        assertTrue(ShadowToast.showedToast("签到成功，赠送30分钟"))
        assertTrue(ShadowToast.showedToast("用户信息已更新"))

        // Tapping the number copies it to the system clipboard.
        page.findViewById<View>(R.id.UserNumber).performClick()
        val clip = page.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(phone, clip.getItemAt(0).text.toString())

        page.findViewById<View>(R.id.clLocation).performClick()
        val started = shadowOf(page).nextStartedActivityForResult
        assertEquals(ChangeNodeActivity::class.java.name, started.intent.component!!.className)
        // The node page is started for result with request code 2, and the profile page stays
        // open.
        assertEquals(2, started.requestCode)
        assertFalse(page.isFinishing)
    }

    @Test
    fun expiredAccountCanNeitherOpenNodePageNorSignIn() {
        // No paid expiry is granted, so check-login stores the account as expired.
        checkLogin()
        val page = open()
        assertTrue(Host.idleUntil { page.text(R.id.userState) == "临时用户" })
        for (id in listOf(R.id.clLocation, R.id.ClQD)) {
            // Toasts are reset so each click's toast is checked on its own.
            ShadowToast.reset()
            page.findViewById<View>(id).performClick()
            assertEquals("账号已过期", ShadowToast.getTextOfLatestToast())
        }
        Host.idleUntil(300) { false }
        assertNull(shadowOf(page).nextStartedActivity)
        // The refused sign-in must not send any request to the backend.
        assertTrue(backend.requests("api/user/sign").isEmpty())
        assertFalse(page.isFinishing)
    }

    @Test
    fun answersThatLandBeforeTheStartAllReachThePage() {
        // Only onCreate runs here, but both requests still go out, and after a further wait the
        // page still shows no user state.
        val controller = build().create()
        assertTrue(Host.idleUntil { backend.requests("api/user/expenses").size == 1 && backend.requests("api/node/select").size == 1 })
        Host.idleUntil(1000) { false }
        val page = controller.get()
        assertEquals("", page.text(R.id.userState))

        // onStart applies the answers that arrived before it, filling in the state and showing the
        // location row.
        controller.start()
        assertEquals("临时用户", page.text(R.id.userState))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.clLocation).visibility)
    }

    @Test
    fun modePopupStoresTheChoice() {
        val page = open()
        val mode = page.findViewById<View>(R.id.clApplicationMode)
        // While the VPN counts as running, the mode row refuses with a toast and opens no popup.
        YMMainActivity.clashRunning = true
        mode.performClick()
        assertEquals("请关闭加速后再选择.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow)

        YMMainActivity.clashRunning = false
        mode.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(R.id.LLChoose).performClick()
        assertFalse(popup.isShowing)
        assertEquals("ChooseApp", kv.decodeString("ApplicationMode"))
        // The choice is stored twice: as ApplicationMode in MMKV and as access_control_mode in the
        // cncat_vpn_service SharedPreferences.
        val store = page.getSharedPreferences("cncat_vpn_service", Context.MODE_PRIVATE)
        assertEquals("AcceptSelected", store.getString("access_control_mode", null))
        assertEquals(page.getString(R.string.allow_selected_apps), page.text(R.id.TVApplicationModeTxt))
    }

    @Test
    fun linksOpenTheirPages() {
        val page = open()
        val links = mapOf(
            R.id.ClRecharge to MemberRechargeActivity::class.java, R.id.ClSetting to SetUpActivity::class.java,
            R.id.ClShare to ShareActivity::class.java, R.id.ClPreventLoss to LossPreventionActivity::class.java,
            R.id.TVCancellation to ChangePwdActivity::class.java, R.id.ClActivity to ActivityActivity::class.java,
            R.id.ClCustomerService to CustomerServiceWebView::class.java
        )
        // Host.follow builds the activity each click started, and the class's simple name serves
        // as the failure message.
        for ((id, cls) in links) {
            page.findViewById<View>(id).performClick()
            assertTrue(cls.simpleName, Host.follow(page, cls)!!.get().window.decorView.isShown)
        }
        page.findViewById<View>(R.id.ClNoticeLoss).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
