// Stand-in for the host's part of a run (the device that installs the app and the user's taps):
// Robolectric is the Android host; this installs the app with its signing certificate and drives the main looper.
package com.galdalio.clash.host

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.core.content.FileProvider
import com.galdalio.clash.util.AESUtil
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Installs the app with a signing certificate and returns the digest it computes, after clearing
 * FileProvider's cached roots. idleUntil pumps the main looper until a condition holds or time
 * ends; follow uses it to await the next started activity, built only when its class matches, and
 * screenshot saves views as 1080×1920 PNGs.
 */
object Host {
    /** The certificate the app is installed with (any DER bytes serve; the backend keys follow its digest). */
    private const val SIGNING_CERT = "308201a43082010da003020102020101300d06092a864886f70d01010b0500"

    /** Installs the app with its signing certificate; returns the digest the app reads (AESUtil.getSingInfo). */
    fun installSignedApp(): String {
        val app = RuntimeEnvironment.getApplication()
        // A new install has a new data directory: forget the FileProvider roots a former run in this JVM cached.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(SIGNING_CERT))
        return AESUtil.getSingInfo(app, app.packageName, "SHA256")!![0]!!
    }

    /** Runs the main looper until [done] holds (network answers arrive on other threads), at most [millis]. */
    fun idleUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Waits for the next activity [from] starts and launches it the way the system would. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>, millis: Long = 15_000): ActivityController<T>? {
        var next: Intent? = null
        idleUntil(millis) { next = shadowOf(from).peekNextStartedActivity(); next != null }
        val intent = shadowOf(from).nextStartedActivity ?: return null
        if (intent.component?.className != cls.name) return null
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** Saves what [root] shows as target/screens/[name].png. */
    fun screenshot(root: View, name: String) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screens/$name.png")
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
