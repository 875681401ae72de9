/*
 * Robolectric tests of NewMainActivity on top of a real first start. setUp agrees to the consent
 * dialog on SplashActivity, follows the flow to YMMainActivity, and waits until the subscription
 * URL is stored. It then destroys that screen, reads back the registered phone number and clears
 * the started services. The account starts out expired; payAndRefresh grants a paid expiry on the
 * backend and taps refresh so the page loads it. The tests cover refusals while expired, starting
 * and stopping the VPN with its startup and stop reports, picking a node, registering the receiver
 * and switching the mode.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cncat.vpn.service.ClashService
import com.galdalio.clash.R
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.host.BackendStandIn
import com.galdalio.clash.host.Host
import com.galdalio.clash.service.ConnectionService
import com.galdalio.clash.webview.BZYWebViewActivity
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class NewMainActivityTest {
    private lateinit var backend: BackendStandIn
    private lateinit var phone: String
    private val app get() = RuntimeEnvironment.getApplication()
    private val kv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        resetMainState()
        // NewAccFragment keeps its own companion flags, which resetMainState does not touch, so
        // they are reset here.
        NewAccFragment.clashRunning = false
        NewAccFragment.isGlo = false
        backend = BackendStandIn(Host.installSignedApp())
        backend.start()
        // The first start as a new user: consent, register, login, check login, main screen (which fetches the profile).
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Unless the user agrees, the splash flow stops at this dialog and never reaches the main
        // screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.but_agree).performClick()
        val main = Host.follow(splash, YMMainActivity::class.java)
        assertNotNull(main)
        // PROFILE_SUB_URL is written once the main screen has fetched the profile, so waiting for
        // it means the profile exists before any test runs.
        assertTrue(Host.idleUntil { !kv.decodeString("PROFILE_SUB_URL", "").isNullOrEmpty() })
        main!!.pause().stop().destroy()
        // The first start registered with a generated number, and the splash screen stored it
        // under remember_username.
        phone = kv.decodeString("remember_username", "")!!
        // Clearing the list of started services means nextService finds only the services the test
        // itself starts.
        shadowOf(app).clearStartedServices()
    }

    @After
    fun tearDown() {
        YMMainActivity.stopUploadTimer()
        backend.shutdown()
    }

    private fun newMain() = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()

    /** The test's own paid expiry, brought into the app by the page's refresh (check login). */
    private fun payAndRefresh(main: NewMainActivity) {
        // 30 days in milliseconds, 30 × 24 × 3600 × 1000 = 2,592,000,000; the 30L keeps the
        // product a Long.
        backend.grantPaidExpiry(phone, System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
        main.findViewById<View>(R.id.refresh_expire_iv).performClick()
        // This waits twice: first for check-login to store an expiry in the future, then for the
        // end-time text to stop showing the expired string.
        assertTrue(Host.idleUntil { kv.decodeLong("vpn_valid_period") > System.currentTimeMillis() })
        val endTime = main.findViewById<TextView>(R.id.tv_end_time)
        assertTrue(Host.idleUntil { endTime.text.toString() != app.getString(R.string.AccountExpired) })
    }

    /**
     * Pops started services in order and discards those of other classes until one of cls appears;
     * idleUntil's result is ignored, so it returns null when none comes within the wait.
     */
    private fun nextService(cls: Class<*>): Intent? {
        var found: Intent? = null
        Host.idleUntil {
            val i = shadowOf(app).nextStartedService
            if (i?.component?.className == cls.name) found = i
            found != null
        }
        return found
    }

    @Test
    fun expiredAccountTapIsRefused() {
        val main = newMain()
        assertEquals(app.getString(R.string.AccountExpired), main.findViewById<TextView>(R.id.tv_end_time).text.toString())
        // A null prepare result means VpnService.prepare reports the permission as granted, so no
        // consent activity comes between the tap and the service start.
        ShadowVpnService.setPrepareResult(null)
        main.findViewById<View>(R.id.iv_accelerate).performClick()
        // The condition is never true, so this only lets queued work run for the whole wait before
        // the checks.
        Host.idleUntil(500) { false }
        assertEquals(app.getString(R.string.AccountExpired), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        main.findViewById<View>(R.id.rl_check_node).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        // Both recharge entries still open MemberRechargeActivity while the account is expired.
        for (id in listOf(R.id.recharge_but, R.id.backupRecharge)) {
            main.findViewById<View>(id).performClick()
            assertEquals(MemberRechargeActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
        // A paid recharge's result brings the new expiry in without a new start.
        backend.grantPaidExpiry(phone, System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
        // The result goes to the request the page started for result, with WX_PAY_SUCCESS as the
        // code; the page then reloads the expiry the backend now holds.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, BZYWebViewActivity.WX_PAY_SUCCESS, null)
        val endTime = main.findViewById<TextView>(R.id.tv_end_time)
        assertTrue(Host.idleUntil { endTime.text.toString() != app.getString(R.string.AccountExpired) })
        assertTrue(kv.decodeLong("vpn_valid_period") > System.currentTimeMillis())
    }

    @Test
    fun paidTapStartsVpnReportsStartupAndConfirmedStopReportsStop() {
        val main = newMain()
        payAndRefresh(main)
        ShadowVpnService.setPrepareResult(null)
        val iv = main.findViewById<ImageView>(R.id.iv_accelerate)
        val idleArt = iv.drawable.current
        iv.performClick()
        // Robolectric does not run started services by itself, so ClashService is built from the
        // intent the tap started and driven through create and startCommand.
        val clash = Robolectric.buildService(ClashService::class.java, nextService(ClashService::class.java)!!)
        clash.create().startCommand(0, 1)
        assertTrue(Host.idleUntil { iv.isSelected })
        assertTrue(NewAccFragment.clashRunning)
        assertNotEquals(idleArt, iv.drawable.current)
        assertEquals(app.getString(R.string.AccelerateSuccess), ShadowToast.getTextOfLatestToast())
        // The startup answer (with its id) starts the connection check.
        assertNotNull(nextService(ConnectionService::class.java))
        assertEquals(1, backend.startupReports.size)

        // A second tap while the VPN is running asks for confirmation first; tv_sure confirms, and
        // the page then stops ClashService.
        iv.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals(ClashService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // Destroying the service runs its stop path; every startup must then have a matching stop
        // report before the button shows idle again.
        clash.destroy()
        assertTrue(Host.idleUntil { backend.stopReports == backend.startupReports })
        assertFalse(iv.isSelected)
        assertFalse(NewAccFragment.clashRunning)
    }

    @Test
    fun nodePickedInChangeNodeIsShown() {
        val main = newMain()
        payAndRefresh(main)
        main.findViewById<View>(R.id.rl_check_node).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ChangeNodeActivity::class.java.name, request.intent.component?.className)
        val pick = Robolectric.buildActivity(ChangeNodeActivity::class.java, request.intent).setup()
        val rv = pick.get().findViewById<RecyclerView>(R.id.rv_node_list)
        assertTrue(Host.idleUntil { (rv.adapter?.itemCount ?: 0) > 0 })
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        // The rows must be laid out before a view holder exists; indexOfFirst returns -1 when no
        // name matches, and the next line's !! then fails.
        val japan = pick.get().nodeListAdapter.data.indexOfFirst { it.name.startsWith("日本") }
        val row = rv.findViewHolderForAdapterPosition(japan)!!.itemView
        row.performClick()
        val picked = shadowOf(pick.get())
        assertTrue(pick.get().isFinishing)
        val name = picked.resultIntent.getStringExtra("select_node_name")!!
        assertTrue(name.startsWith("日本"))
        // The picked result is handed back to the main page with the same request intent, so it
        // goes to the pending request.
        shadowOf(main).receiveResult(request.intent, picked.resultCode, picked.resultIntent)
        val nodeTv = main.findViewById<TextView>(R.id.tv_node)
        assertTrue(Host.idleUntil { nodeTv.text.toString() == name })
        val flag = main.findViewById<ImageView>(R.id.iv_country).drawable
        // createdFromResId shows which drawable resource the flag came from.
        assertEquals(R.drawable.flag_japan, shadowOf(flag).createdFromResId)
    }

    @Test
    fun aRecreatedPageKeepsOneClashReceiver() {
        // recreate destroys the page and creates it again; exactly one receiver may remain, so the
        // old instance must have unregistered its receiver.
        Robolectric.buildActivity(NewMainActivity::class.java).setup().recreate()
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver is NewAccFragment.ClashReceiver })
    }

    @Test
    fun modePageResultSwitchesModeShown() {
        val main = newMain()
        val modeTv = main.findViewById<TextView>(R.id.tv_proxy_model)
        val modeIv = main.findViewById<ImageView>(R.id.iv_proxy_mode)
        assertEquals(app.getString(R.string.IntelligentMode), modeTv.text.toString())
        assertEquals(R.drawable.smart, shadowOf(modeIv.drawable).createdFromResId)
        main.findViewById<View>(R.id.ll_proxy_mode).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val mode = Robolectric.buildActivity(ProxyModeActivity::class.java, request.intent).setup().get()
        mode.findViewById<View>(R.id.ll_global_model).performClick()
        // Idling the main looper runs the work the click posted, including the finish.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(mode.isFinishing)
        assertTrue(kv.decodeBool("global_model", false))
        val result = shadowOf(mode)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(main).receiveResult(request.intent, result.resultCode, result.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.GlobalMode), modeTv.text.toString())
        assertEquals(R.drawable.ic_s_global, shadowOf(modeIv.drawable).createdFromResId)

        YMMainActivity.glo = false // a restart forgets the mode; the stored one is loaded again
        assertEquals(app.getString(R.string.GlobalMode), newMain().findViewById<TextView>(R.id.tv_proxy_model).text.toString())
    }
}
