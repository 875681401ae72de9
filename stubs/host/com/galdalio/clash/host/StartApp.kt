// Start launcher (host stand-in): the first start as a new user would run it, in Robolectric, with the
// backend stand-in on loopback. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.galdalio.clash.host

import com.galdalio.clash.R
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.act.YMMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = BackendStandIn(Host.installSignedApp())
        backend.start()
        try {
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
                return
            }
            println("screen: YMMainActivity (requests: ${backend.received.map { it.path }})")
            Host.screenshot(main.window.decorView, "2_main")
        } finally {
            backend.shutdown()
        }
    }
}
