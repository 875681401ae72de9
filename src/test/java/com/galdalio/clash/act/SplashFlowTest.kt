/*
 * Robolectric tests of SplashActivity's full start-up flow against a backend on loopback. setUp
 * resets the key and IV fields in MainApplication and SplashActivity, so no test inherits keys
 * from an earlier one, then starts a backend with the installed signature. Tests script the
 * backend's answers with answerOnce and the requireCaptcha, versionCheck and splashImage switches,
 * then read the requests it recorded and the values stored in MMKV. nextScreen, latestDialog and
 * loginAccount turn waiting and request parsing into single calls.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.host.BackendStandIn
import com.galdalio.clash.host.Host
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.tencent.mmkv.MMKV
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The splash flow as SplashActivity runs it, against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class SplashFlowTest {
    private lateinit var signature: String
    private lateinit var backend: BackendStandIn
    private val kv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        signature = Host.installSignedApp()
        MainApplication.setKEY2("")
        MainApplication.setIV2("")
        SplashActivity.registerKey = ""
        SplashActivity.registerIV2 = ""
        backend = BackendStandIn(signature).also { it.start() }
    }

    @After
    fun tearDown() = backend.shutdown()

    private fun launch(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /** First start: the user agrees to the consent dialog. */
    private fun agree(): SplashActivity =
        launch().also { ShadowDialog.getLatestDialog().findViewById<View>(R.id.but_agree).performClick() }

    /**
     * peek waits without consuming; nextStartedActivity then pops the start, so a second call sees
     * the next one, or null if none came within 15,000.
     */
    private fun nextScreen(from: Activity): String? {
        Host.idleUntil(15_000) { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity?.component?.className
    }

    /**
     * The cast needs a reified T; `after` is compared by identity, so a dialog already seen of the
     * same type is not returned again.
     */
    private inline fun <reified T> latestDialog(after: Any? = null): T {
        Host.idleUntil { ShadowDialog.getLatestDialog().let { it is T && it !== after } }
        return ShadowDialog.getLatestDialog() as T
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /** The account name the [i]th login request sends (form field phoneNumber, hex of AESUtil.encrypt). */
    private fun loginAccount(i: Int): String = AESUtil.decrypt(
        ("http://form/?" + backend.requests("api/user/login")[i].body.clone().readUtf8()).toHttpUrl().queryParameter("phoneNumber")!!
    )

    @Test // consent, hosts, register, login, check login, version check; then a second start goes straight to check login
    fun firstStartRunsConsentHostsRegisterLoginCheckVersionToMain() {
        val splash = launch()
        val consent = ShadowDialog.getLatestDialog()
        assertTrue(consent.isShowing)
        // No host list is fetched before the user agrees.
        assertTrue(backend.requests(HttpApi.HOST_LIST_PATH).isEmpty())
        consent.findViewById<View>(R.id.but_agree).performClick()
        assertEquals(YMMainActivity::class.java.name, nextScreen(splash))
        assertFalse(consent.isShowing)

        assertEquals(setOf(backend.origin), kv.decodeStringSet("router_host"))
        // The account is looked up by the device id SplashActivity registered with, and each
        // stored value must match it.
        val account = backend.accountByDevice(SplashActivity.username)!!
        assertEquals(account.phoneNumber, kv.decodeString("remember_username"))
        assertEquals(account.vpnToken, kv.decodeString("token"))
        assertEquals(account.phToken, kv.decodeString("ph_token"))
        assertEquals(backend.subscriptionUrl(account), kv.decodeString("userCommand"))
        assertTrue(kv.decodeBool("expired", false))
        assertEquals(1, backend.requests("api/app/version").size)

        val until = System.currentTimeMillis() + 86_400_000L
        backend.grantPaidExpiry(account.phoneNumber, until)
        // The second launch shows no new dialog and skips register and login, so only check-login
        // repeats: 1 register, 1 login, 2 checks.
        assertEquals(YMMainActivity::class.java.name, nextScreen(launch()))
        assertSame(consent, ShadowDialog.getLatestDialog())
        assertFalse(kv.decodeBool("expired", true))
        assertEquals(until, kv.decodeLong("vpn_valid_period"))
        assertEquals(1, backend.requests("api/user/register/encrypted").size)
        assertEquals(1, backend.requests("api/user/login").size)
        assertEquals(2, backend.requests("api/user/check").size)
    }

    @Test // no host answers -> retry dialog; retry reaches the captcha page, whose bridge call registers
    fun noHostAnswersShowsRetryDialogThenCaptchaPageRegisters() {
        // The backend is shut down before agreeing, so fetching the hosts fails and no router_host
        // is stored.
        backend.shutdown()
        val splash = agree()
        val retry = latestDialog<MaterialDialog>()
        assertTrue(retry.isShowing)
        assertNull(kv.decodeStringSet("router_host"))

        // The retry reaches a new backend that requires a captcha, so the flow opens the captcha
        // page in the WebView rather than registering.
        backend = BackendStandIn(signature).also { it.requireCaptcha = true; it.start() }
        retry.getActionButton(WhichButton.POSITIVE).performClick()
        val webView = splash.findViewById<WebView>(R.id.webView)
        assertTrue(Host.idleUntil { webView.visibility == View.VISIBLE })
        assertEquals("file:///android_asset/captcha.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(backend.requests("api/user/register/encrypted").isEmpty())

        // The page's button calls the bridge from the WebView's JS thread.
        val bridge = shadowOf(webView).getJavascriptInterface("CaptchaJsInterface") as SplashActivity.CaptchaJsInterface
        // join() waits for the bridge call made from another thread before the test looks for the
        // next screen.
        thread { bridge.getVerifyResult("local-verify-1") }.join()
        assertEquals(YMMainActivity::class.java.name, nextScreen(splash))
        assertTrue(backend.accountByDevice(SplashActivity.username) != null)
    }

    @Test // register: 403 -> toast and stay; 20062 -> toast, remembered number, LoginActivity
    fun registerRefusalsToastOrGoToLogin() {
        // Registering without passing the captcha is refused: a toast, no new screen, and
        // is_register stays false.
        backend.requireCaptcha = true
        val first = agree()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("请完成人机验证", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(first).nextStartedActivity)
        assertFalse(kv.decodeBool("is_register", false))

        // The next register answer, code 20062, sends the flow to LoginActivity with the number
        // from its data remembered.
        backend.answerOnce(
            "api/user/register/encrypted",
            json("""{"code":"20062","message":"该设备已注册,请登录","data":{"phoneNumber":"80000042"}}""")
        )
        assertEquals(LoginActivity::class.java.name, nextScreen(launch()))
        assertEquals("该设备已注册,请登录", ShadowToast.getTextOfLatestToast())
        assertEquals("80000042", kv.decodeString("remember_username"))
    }

    @Test // a register answer that names no number logs in with the device id it remembers
    fun registerWithoutNumberLogsInWithTheDeviceId() {
        // The answer carries no data, so the flow falls back to the device id for both the stored
        // username and the login.
        backend.answerOnce("api/user/register/encrypted", json("""{"code":"10000","message":"注册成功"}"""))
        agree()
        assertTrue(Host.idleUntil { backend.requests("api/user/login").isNotEmpty() })
        assertEquals(SplashActivity.username, kv.decodeString("remember_username"))
        assertEquals(SplashActivity.username, loginAccount(0))
    }

    @Test // a refused login shows the retry dialog; retry logs in and the flow goes on
    fun loginFailureShowsRetryDialogAndRetryLogsIn() {
        // Only the first login is refused; retrying through the dialog sends a second login, which
        // succeeds and stores the token.
        backend.answerOnce("api/user/login", json("""{"code":"1001","message":"账号或密码错误"}"""))
        val splash = agree()
        val retry = latestDialog<MaterialDialog>()
        assertEquals(1, backend.requests("api/user/login").size)
        assertNull(kv.decodeString("token"))
        retry.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(YMMainActivity::class.java.name, nextScreen(splash))
        assertEquals(2, backend.requests("api/user/login").size)
        assertEquals(backend.accountByDevice(SplashActivity.username)!!.vpnToken, kv.decodeString("token"))
    }

    @Test // check-login network failure re-fetches hosts and retries; a refused check -> LoginActivity
    fun checkLoginFailureGoesToLogin() {
        // These values make the start look like a repeat start; the first check fails with 500,
        // which refetches the hosts and checks again with the stale ph_token, and that check is
        // refused.
        kv.encode("is_splash_first", true)
        kv.encode("is_register", true)
        kv.encode("router_host", setOf(backend.origin))
        kv.encode("remember_username", "80000001")
        kv.encode("ph_token", "stale")
        backend.answerOnce("api/user/check", MockResponse().setResponseCode(500))
        assertEquals(LoginActivity::class.java.name, nextScreen(launch()))
        assertEquals("检测到网络异常,请尝试切换其他地址.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, backend.requests(HttpApi.HOST_LIST_PATH).size)
        assertEquals(2, backend.requests("api/user/check").size)
        // A failed check never reaches the version check.
        assertTrue(backend.requests("api/app/version").isEmpty())
    }

    @Test // forced update -> DialogAppVersion without cancel, download, install intent; plain upgrade can be cancelled
    fun versionCheckShowsUpdateDialog() {
        // A forced update hides tv_cancel; tv_down downloads the APK once and starts an install
        // intent, and the splash stays open.
        backend.versionCheck = BackendStandIn.VersionCheck.FORCE
        val splash = agree()
        val forced = latestDialog<DialogAppVersion>()
        assertEquals(View.GONE, forced.findViewById<View>(R.id.tv_cancel).visibility)
        forced.findViewById<View>(R.id.tv_down).performClick()
        Host.idleUntil(15_000) { shadowOf(splash).peekNextStartedActivity() != null }
        val install = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(1, backend.requests("download/app-release.apk").size)
        assertFalse(splash.isFinishing)

        // A plain upgrade can be cancelled, and the flow then goes on to the main screen.
        backend.versionCheck = BackendStandIn.VersionCheck.UPGRADE
        val again = launch()
        val upgrade = latestDialog<DialogAppVersion>(after = forced)
        upgrade.findViewById<View>(R.id.tv_cancel).performClick()
        assertEquals(YMMainActivity::class.java.name, nextScreen(again))
    }

    @Test // a version answer without data or download path goes on to the main screen; one without text shows the default
    fun versionAnswersWithoutDataPathOrTextStillLeaveTheSplash() {
        // Version answers with no data, or with no versionPath, both go on to the main screen.
        backend.answerOnce("api/app/version", json("""{"code":200}"""))
        assertEquals(YMMainActivity::class.java.name, nextScreen(agree()))
        backend.answerOnce("api/app/version", json("""{"code":200,"data":{"isForce":true,"isUpgrade":true}}"""))
        assertEquals(YMMainActivity::class.java.name, nextScreen(launch()))

        // An answer that has a path but no text shows R.string.NewVersion in the dialog.
        backend.answerOnce("api/app/version", json("""{"code":200,"data":{"isUpgrade":true,"versionPath":"${backend.origin}/download/app-release.apk"}}"""))
        launch()
        val tips = latestDialog<DialogAppVersion>().findViewById<TextView>(R.id.tv_content).text.toString()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NewVersion), tips)
    }

    @Test // the backend's splash image becomes rlMain's background
    fun splashBackgroundComesFromBackend() {
        // With splashImage on, the image is fetched once and set as rlMain's background as a
        // BitmapDrawable.
        backend.splashImage = true
        val rlMain = agree().findViewById<View>(R.id.rlMain)
        assertTrue(Host.idleUntil { rlMain.background is BitmapDrawable })
        assertEquals(1, backend.requests("static/splash.png").size)
    }
}
