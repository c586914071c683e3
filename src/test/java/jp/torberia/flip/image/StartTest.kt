/*
 * Checks that a plain start, under MyApplication and with the manifest's providers installed,
 * shows every main view of MainActivity: the image, the footer, the four buttons, the consent
 * button and the banner container. After 3000 ms of looper time, so that the posted consent and ad
 * steps have run, the container must hold exactly one AdView.
 */
package jp.torberia.flip.image

import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheScreenWithConsentButtonAndBanner() {
        installHost()
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleFor(3000)
        for (id in intArrayOf(R.id.image, R.id.footer, R.id.load, R.id.sayuu, R.id.jouge, R.id.save,
                R.id.gdprBtn, R.id.adViewContainer)) {
            assertTrue(activity.requireViewById<View>(id).isShown)
        }
        val container = activity.requireViewById<FrameLayout>(R.id.adViewContainer)
        assertEquals(1, container.childCount)
        assertTrue(container.getChildAt(0) is AdView)
    }
}
