/*
 * A single Robolectric test: with no backend set up, starting SplashActivity still lays out rlMain
 * and shows the consent dialog with its agree button.
 */
package com.galdalio.clash.act

import android.widget.RelativeLayout
import com.galdalio.clash.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun firstStartShowsConsentDialog() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<RelativeLayout>(R.id.rlMain))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById(R.id.but_agree))
    }
}
