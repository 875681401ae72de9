// Start launcher (host stand-in): the starts as a new user would run them, in Robolectric, with the
// backend stand-in on loopback. Run: mvn -B test -Dtest=StartApp#start -Dsurefire.failIfNoSpecifiedTests=false
// (StartApp#start: the launcher; StartApp#startNewMain: the accelerate page after the first start's sign-in).
package com.galdalio.clash.host

import android.widget.TextView
import com.galdalio.clash.R
import com.galdalio.clash.act.NewMainActivity
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.act.YMMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the first start against BackendStandIn: builds the splash, taps agree on the consent dialog
 * and follows to YMMainActivity, screenshotting each screen and printing the request paths
 * received. startNewMain then opens NewMainActivity, idles two seconds and prints its node, expiry
 * and mode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /** The launcher up to the main screen: consent, then the sign-in; null when the splash stays. */
    private fun firstStart(backend: BackendStandIn): YMMainActivity? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("screen: SplashActivity")
        val consent = ShadowDialog.getLatestDialog()
        println("screen: consent dialog (showing=${consent.isShowing})")
        Host.screenshot(consent.window!!.decorView, "1_consent")
        consent.findViewById<android.view.View>(R.id.but_agree).performClick()
        val main = Host.follow(splash, YMMainActivity::class.java)?.get()
        if (main == null) {
            println("screen: SplashActivity (stayed; requests: ${backend.received.map { it.path }})")
            Host.screenshot(splash.window.decorView, "2_splash")
            return null
        }
        println("screen: YMMainActivity (requests: ${backend.received.map { it.path }})")
        Host.screenshot(main.window.decorView, "2_main")
        return main
    }

    @Test
    fun start() {
        val backend = BackendStandIn(Host.installSignedApp())
        backend.start()
        try {
            firstStart(backend)
        } finally {
            backend.shutdown()
        }
    }

    @Test
    fun startNewMain() {
        val backend = BackendStandIn(Host.installSignedApp())
        backend.start()
        try {
            firstStart(backend) ?: return
            val page = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
            Host.idleUntil(2_000) { false }
            val text = { id: Int -> page.findViewById<TextView>(id).text }
            println("screen: NewMainActivity (node: ${text(R.id.tv_node)}, expiry: ${text(R.id.tv_end_time)}, mode: ${text(R.id.tv_proxy_model)})")
            Host.screenshot(page.window.decorView, "3_new_main")
        } finally {
            backend.shutdown()
        }
    }
}
