/*
 * Tests MyApplication's app-open ad: shown about 5 s after the app comes to the foreground, not
 * shown again within an hour, retried after failed loads, and always ending with the caller's
 * listener being called. It also tests the in-app review prompt, driven by a count kept in the
 * "dataStore" preferences. AppOpenAd.loads and shownOn are static and shared across tests, so each
 * check is made against a baseline or a reset value.
 */
package jp.torberia.flip.image

import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppOpenAdAndReviewTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * The same file the app writes: it holds lastAppOpenAdShownTime and reviewCount.
     */
    private val prefs = app.getSharedPreferences("dataStore", Context.MODE_PRIVATE)
    /**
     * Counts the listener's calls; each call means the app has let go of its caller.
     */
    private var released = 0
    private val listener = object : OnShowAdCompleteListener {
        override fun onShowAdComplete() {
            released++
        }
    }

    @After
    fun resetStandIns() {
        MobileAds.loadError = null
        MobileAds.showError = null
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun foregroundShowsThePreloadedAdFiveSecondsLaterAndNoneAgainWithinTheHour() {
        // Installs the manifest's providers before the start, as a device does at process start.
        installHost()
        AppOpenAd.shownOn = null
        val controller = start()
        // setup() itself takes some frames after the process's ON_START.
        idleFor(4800)
        assertNull(AppOpenAd.shownOn)
        val loads = AppOpenAd.loads
        idleFor(200)
        // 4800 + 200 = 5000 ms after the start. Once shown, a new ad is preloaded at once, hence
        // loads + 1.
        assertSame(controller.get(), AppOpenAd.shownOn)
        assertTrue(prefs.getLong("lastAppOpenAdShownTime", 0) > 0)
        assertEquals(loads + 1, AppOpenAd.loads)

        AppOpenAd.shownOn = null
        controller.pause().stop()
        idleFor(1000)
        controller.start().resume()
        // Six seconds is more than the 5 s delay, yet nothing is shown, because the stored show
        // time is still within the hour.
        idleFor(6000)
        assertNull(AppOpenAd.shownOn)
    }

    @Test
    fun listenerIsCalledAfterAFailedShowAfterAShowAndWithinTheHour() {
        val activity = start().get()
        idleFor(0)
        val loads = AppOpenAd.loads
        // A failed show still releases the listener and preloads a new ad, but stores no show
        // time.
        MobileAds.showError = "The activity went away"
        app.showAdIfAvailable(activity, listener)
        idleFor(0)
        assertEquals(1, released)
        assertEquals(0L, prefs.getLong("lastAppOpenAdShownTime", 0))
        assertEquals(loads + 1, AppOpenAd.loads)

        MobileAds.showError = null
        app.showAdIfAvailable(activity, listener)
        idleFor(0)
        assertEquals(2, released)
        assertTrue(prefs.getLong("lastAppOpenAdShownTime", 0) > 0)
        assertEquals(loads + 2, AppOpenAd.loads)

        // Within the hour, the listener is called at once, with no looper turn needed.
        app.showAdIfAvailable(activity, listener)
        assertEquals(3, released)
    }

    @Test
    fun missingAdIsRetriedWithGrowingWaitsUntilTheSixthOrAFrequencyFailure() {
        MobileAds.loadError = "No fill"
        val activity = start().get()
        idleFor(0)
        val loads = AppOpenAd.loads
        app.showAdIfAvailable(activity, listener)
        idleFor(4999)
        assertEquals(loads + 1, AppOpenAd.loads)
        idleFor(1)
        assertEquals(loads + 2, AppOpenAd.loads)
        // Then 10, 15, 20, 25 and 30 s: the caller is released 105 s after the first try.
        idleFor(99_999)
        // By 104 999 ms six loads have run: the first try and retries at 5, 15, 30, 50 and 75 s.
        assertEquals(loads + 6, AppOpenAd.loads)
        assertEquals(0, released)
        idleFor(1)
        assertEquals(1, released)

        // A load failing with this message releases the caller in the same turn, without the
        // growing waits.
        MobileAds.loadError = "Frequency cap reached"
        app.showAdIfAvailable(activity, listener)
        idleFor(0)
        assertEquals(2, released)
    }

    @Test
    fun reviewIsAskedAtTwentyAndTheCountHoldsWhenTheRequestFails() {
        val controller = start()
        // The first resume has already counted once.
        assertEquals(1, prefs.getInt("reviewCount", 0))
        prefs.edit().putInt("reviewCount", 20).commit()
        controller.pause().resume()
        // The review request is answered from another thread; this waits until that thread logs
        // that the review library is not installed.
        idleUntil { ShadowLog.getLogsForTag("PlayCore").any { "not installed" in it.msg } }
        assertTrue(ShadowLog.getLogsForTag("PlayCore").any { "requestInAppReview" in it.msg })
        assertEquals(20, prefs.getInt("reviewCount", 0))

        prefs.edit().putInt("reviewCount", 51).commit()
        // At 51, a resume leaves the count as it was.
        controller.pause().resume()
        assertEquals(51, prefs.getInt("reviewCount", 0))
    }
}
