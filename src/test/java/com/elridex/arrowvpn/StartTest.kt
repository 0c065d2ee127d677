/*
 * Walks a cold start under Robolectric: the launcher intent must open SplashActivity, advancing
 * the looper must bring up the start ad's AdActivity, and closing that ad must lead to
 * MainActivity showing "Optimal Node". Host launches activities, advances the looper and hands
 * over the next started one; the printed texts and target/main.png are only for inspection.
 */
package com.elridex.arrowvpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import com.elridex.arrowvpn.ui.MainActivity
import com.elridex.arrowvpn.ui.SplashActivity
import com.google.android.gms.ads.AdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: the launcher activity, through the splash and its start ad, to the main screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun coldStartReachesMainWithTheChosenServer() {
        val splash = Host.launch(Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!)
        assertTrue(splash is SplashActivity)
        println("Splash: ${Host.texts(splash.window.decorView)}")
        Host.idle(1)
        val ad = Host.next()
        assertTrue(ad is AdActivity)
        println("Start ad: ${Host.texts(ad!!.window.decorView)}")
        // The tap finishes the ad, and destroy then runs onDestroy while it is finishing, which is
        // when AdActivity reports the dismissal; with the order reversed no dismissal would be
        // reported.
        ad.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        Host.destroy(ad)
        Host.idle()
        val main = Host.next()
        assertTrue(main is MainActivity)
        Host.idle(1)
        val texts = Host.texts(main!!.window.decorView)
        println("Main: $texts")
        assertEquals("Optimal Node", (main as MainActivity).binding.tvServer.text.toString())
        val view = main.window.decorView
        // The window must already be laid out, since createBitmap rejects a zero width or height;
        // NATIVE graphics mode makes draw paint real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
