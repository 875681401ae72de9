package com.galdalio.clash.act

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cncat.vpn.service.ClashManager
import com.cncat.vpn.service.ClashService
import com.cncat.vpn.core.Clash
import com.cncat.vpn.core.model.ConfigurationOverride
import com.cncat.vpn.core.model.TunnelState
import com.galdalio.clash.R
import com.galdalio.clash.host.BackendStandIn
import com.galdalio.clash.host.Host
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.DialogNotice
import com.tencent.mmkv.MMKV
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class YMMainActivityTest {
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        backend = BackendStandIn(Host.installSignedApp())
        backend.start()
        resetMainState()
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        YMMainActivity.stopUploadTimer()
        backend.shutdown()
    }

    /** The first start through SplashActivity up to YMMainActivity; [paid] grants the new account a paid expiry before check login. */
    private fun openMain(paid: Boolean, version: BackendStandIn.VersionCheck = BackendStandIn.VersionCheck.NONE) =
        openMainController(paid, version).get()

    private fun openMainController(paid: Boolean, version: BackendStandIn.VersionCheck = BackendStandIn.VersionCheck.NONE): ActivityController<YMMainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.but_agree).performClick()
        if (paid) {
            assertTrue(Host.idleUntil { backend.accounts.isNotEmpty() })
            backend.grantPaidExpiry(backend.accounts.keys.single(), System.currentTimeMillis() + 86_400_000L)
        }
        assertTrue(Host.idleUntil(15_000) { shadowOf(splash).peekNextStartedActivity() != null })
        // Splash's own version check is answered by now; what follows answers YMMainActivity's.
        backend.versionCheck = version
        return Host.follow(splash, YMMainActivity::class.java)!!
    }

    /** Taps connect and runs the ClashService it starts (the service broadcasts ACTION_CLASH_STARTED). */
    private fun connect(main: YMMainActivity) {
        main.findViewById<View>(R.id.clickOnLink).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(main.application).nextStartedService
        assertEquals(ClashService::class.java.name, started?.component?.className)
        Robolectric.buildService(ClashService::class.java, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun visible(main: Activity, id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE

    private fun linkText(main: Activity) = main.findViewById<android.widget.TextView>(R.id.ClickTheLink).text.toString()

    @Test
    fun paidAccountConnectsAndDisconnects() {
        val main = openMain(paid = true)
        connect(main)
        assertTrue(YMMainActivity.clashRunning)
        assertTrue(visible(main, R.id.ClickToDisconnect))
        assertFalse(visible(main, R.id.TVInLinkIng))
        assertEquals(main.getString(R.string.ConnectionSuccessful), linkText(main))

        main.findViewById<View>(R.id.ClickToDisconnect).performClick()
        assertEquals(ClashService::class.java.name, shadowOf(main.application).nextStoppedService?.component?.className)
        assertFalse(YMMainActivity.clashRunning)
        assertFalse(visible(main, R.id.ClickToDisconnect))
        assertEquals(main.getString(R.string.ClickOnTheLink), linkText(main))
    }

    @Test
    fun mineOpensTheProfileWithTheStoredExpiry() {
        val main = openMain(paid = true)
        main.findViewById<View>(R.id.tv_mine).performClick()
        val page = Host.follow(main, PersonalInterface::class.java)!!.get()
        val expiry = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).format(MMKV.defaultMMKV().decodeLong("vpn_valid_period"))
        assertEquals("到期时间：$expiry", page.findViewById<TextView>(R.id.TVExpirationDate).text.toString())

        // The node page's pick comes back to the profile, which connects through the main screen and closes.
        page.findViewById<View>(R.id.clLocation).performClick()
        assertFalse(page.isFinishing)
        val request = shadowOf(page).nextStartedActivityForResult
        shadowOf(page).receiveResult(request.intent, 3, Intent().putExtra("select_node_name", "日本 东京 01"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ClashService::class.java.name, shadowOf(main.application).nextStartedService?.component?.className)
        assertTrue(visible(main, R.id.TVInLinkIng))
        assertTrue(page.isFinishing)
    }

    @Test
    fun storedGlobalModeConnectsInGlobalMode() {
        MMKV.defaultMMKV().encode("global_model", true)
        val main = openMain(paid = true)
        // Global mode selects a node of the fetched list.
        assertTrue(Host.idleUntil { !MMKV.defaultMMKV().decodeString("PROFILE_SUB_URL", "").isNullOrEmpty() })
        val binder = YMMainActivity.clashBinder!!
        runBlocking { binder.patchOverride(Clash.OverrideSlot.Session, ConfigurationOverride()) }
        connect(main)
        assertTrue(Host.idleUntil { runBlocking { binder.queryOverride(Clash.OverrideSlot.Session).mode } == TunnelState.Mode.Global })
    }

    @Test
    fun expiredAccountIsRefused() {
        val main = openMain(paid = false)
        main.findViewById<View>(R.id.clickOnLink).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.AccountExpired), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main.application).nextStartedService)
        assertFalse(visible(main, R.id.TVInLinkIng))
    }

    @Test
    fun vpnPermissionRefusedStartsNothingGrantedStartsService() {
        val main = openMain(paid = true)
        val click = main.findViewById<View>(R.id.clickOnLink)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        click.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        var request = shadowOf(main).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", request.intent.action)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(main.application).nextStartedService)
        assertFalse(visible(main, R.id.TVInLinkIng))

        click.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        request = shadowOf(main).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null) // the user granted it
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ClashService::class.java.name, shadowOf(main.application).nextStartedService?.component?.className)
    }

    @Test
    fun forcedUpdateDownloadsAndOpensInstaller() {
        val main = openMain(paid = false, version = BackendStandIn.VersionCheck.FORCE)
        var dialog: DialogAppVersion? = null
        assertTrue(Host.idleUntil { dialog = ShadowDialog.getShownDialogs().filterIsInstance<DialogAppVersion>().firstOrNull(); dialog != null })
        assertTrue(dialog!!.isShowing)
        assertFalse(dialog!!.findViewById<View>(R.id.tv_cancel).visibility == View.VISIBLE)

        // The first download fails; a new tap downloads again.
        backend.answerOnce("download/app-release.apk", MockResponse().setResponseCode(500))
        val down = dialog!!.findViewById<View>(R.id.tv_down)
        down.performClick()
        assertTrue(Host.idleUntil { backend.requests("download/app-release.apk").size == 1 })
        assertTrue(Host.idleUntil { down.performClick(); backend.requests("download/app-release.apk").size == 2 })
        var install: Intent? = null
        assertTrue(Host.idleUntil { install = shadowOf(main).nextStartedActivity; install != null })
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals(main.packageName + ".fileprovider", install!!.data!!.authority)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(2, backend.requests("download/app-release.apk").size)
    }

    @Test
    fun noticeIsStoredAsReadAndNotShownAgain() {
        val main = openMain(paid = false)
        var notice: DialogNotice? = null
        assertTrue(Host.idleUntil { notice = ShadowDialog.getShownDialogs().filterIsInstance<DialogNotice>().firstOrNull(); notice != null })
        notice!!.findViewById<View>(R.id.tv_sure).performClick()
        assertFalse(notice!!.isShowing)
        assertEquals(backend.noticeText, MMKV.defaultMMKV().decodeString("have_read"))

        main.finish()
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(YMMainActivity::class.java).setup()
        assertTrue(Host.idleUntil { backend.requests("api/app/notice").size == 2 })
        Host.idleUntil(500) { false }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun hostsFromTheVpnLogReachTheBackendOnTheTimerAlsoAfterARecreate() {
        YMMainActivity.uploadPeriod = 200L
        val controller = openMainController(paid = true)
        connect(controller.get())
        controller.recreate()
        val line = "[TCP] 127.0.0.1:50000 --> example.org:443 match MATCH using Proxy"
        // The log subscription is made on an IO thread after the start broadcast.
        assertTrue(Host.idleUntil { ClashManager.log(line); backend.uploadedHosts.contains("example.org") })
    }

    @Test
    fun fiftyHostsAreSentWithoutWaitingForTheTimer() {
        val main = openMain(paid = true)
        connect(main)
        val names = (1..50).map { "h$it.example.org" }
        assertTrue(Host.idleUntil {
            names.forEach { ClashManager.log("[TCP] 127.0.0.1:50000 --> $it:443") }
            backend.uploadedHosts.containsAll(names)
        })
    }
}
