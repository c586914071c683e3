/*
 * Tests MainActivity's consent step, its footer banner and the consent flags and app ids it hands
 * to the ad networks, on an xhdpi screen. Each test starts the activity and then drains the main
 * looper with idleFor, because every consent and ad answer is posted there rather than given at
 * once. banner() then reads the one AdView in the container. The switches on
 * UserMessagingPlatform, MobileAds and VunglePrivacySettings live in JVM-wide objects, so a value
 * set by one test stays set for the next unless resetStandIns puts it back.
 */
package jp.torberia.flip.image

import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.google.ads.mediation.pangle.PangleMediationAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation.ConsentStatus
import com.google.android.ump.UserMessagingPlatform
import com.vungle.ads.VungleAds
import com.vungle.ads.VunglePrivacySettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class AdsTest {
    /**
     * Restores the defaults after each test: a form is available, and updates and loads succeed.
     * formShows is left counting across tests, which is why the first test reads a baseline.
     */
    @After
    fun resetStandIns() {
        UserMessagingPlatform.formAvailable = true
        UserMessagingPlatform.updateError = null
        MobileAds.loadError = null
        VunglePrivacySettings.gdprStatus = null
    }

    /**
     * setup() brings the activity to resumed, but the posted consent and ad callbacks have not run
     * yet, so each caller follows it with idleFor.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun banner(activity: MainActivity): AdView {
        val container = activity.requireViewById<FrameLayout>(R.id.adViewContainer)
        // Exactly one child: a new banner that was added without the old one being removed fails
        // here.
        assertEquals(1, container.childCount)
        return container.getChildAt(0) as AdView
    }

    @Test
    fun consentFirstStartOpensTheFormThenSetsTheBannerAndTheButtonReopensItAndReplacesTheBanner() {
        // formShows only ever grows, so the test compares against the count taken before this
        // start.
        val shows = UserMessagingPlatform.formShows
        val activity = start()
        // Runs the posted chain in order: consent update, form load, form show, dismissal, and
        // then the banner.
        idleFor(0)
        val button = activity.requireViewById<View>(R.id.gdprBtn)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(shows + 1, UserMessagingPlatform.formShows)
        assertEquals(ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(activity).consentStatus)
        val first = banner(activity)

        button.performClick()
        idleFor(0)
        assertEquals(shows + 2, UserMessagingPlatform.formShows)
        // A click reopens the form, and the new consent is answered with a new AdView in place of
        // the first.
        assertNotSame(first, banner(activity))
        // The replaced banner loads no more; only the one shown does.
        idleFor(2000)
        assertEquals(0, first.loads)
        assertEquals(1, banner(activity).loads)
    }

    @Test
    fun consentWithoutAFormOrAfterAFailedUpdateHidesTheButtonAndSetsTheBanner() {
        // With no form, the update stores NOT_REQUIRED, so ads can be requested but there is
        // nothing for the button to reopen.
        UserMessagingPlatform.formAvailable = false
        val withoutForm = start()
        idleFor(0)
        assertEquals(View.GONE, withoutForm.requireViewById<View>(R.id.gdprBtn).visibility)
        banner(withoutForm)
        assertEquals(true, VunglePrivacySettings.gdprStatus)

        UserMessagingPlatform.formAvailable = true
        // Both starts share the app's preferences within this test, so the failed update leaves
        // the status that the first start stored.
        UserMessagingPlatform.updateError = "offline"
        val afterFailure = start()
        idleFor(0)
        assertEquals(View.GONE, afterFailure.requireViewById<View>(R.id.gdprBtn).visibility)
        banner(afterFailure)
    }

    @Test
    fun bannerHasItsUnitLoadsTwoSecondsAfterItIsSetAndRetriesFiveSecondsAfterAFailure() {
        MobileAds.loadError = "No fill"
        val activity = start()
        idleFor(0)
        val banner = banner(activity)
        assertEquals(activity.getString(R.string.footerAd), banner.adUnitId)
        // Trace: the banner is set at 0 ms and loads at 2000, fails, and retries at 7000. 1999 + 1
        // gives the first load; 4999 + 1 more gives the second.
        idleFor(1999)
        assertEquals(0, banner.loads)
        idleFor(1)
        assertEquals(1, banner.loads)
        idleFor(4999)
        assertEquals(1, banner.loads)
        // The error is read inside the posted answer, so clearing it before the retry runs lets
        // the retry succeed.
        MobileAds.loadError = null
        idleFor(1)
        assertEquals(2, banner.loads)
        assertEquals("Ad", banner.text)
    }

    @Test
    fun bannerWidthComesFromTheContainerElseFromTheScreen() {
        // Not yet laid out: the container has no width, so the screen's 640 px at xhdpi give 320 dp.
        val unlaid = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        idleFor(0)
        assertEquals(320, banner(unlaid).adSize!!.width)

        val activity = start()
        idleFor(0)
        // 400 px at xhdpi (density 2) is 200 dp. idleFor(100) lets the layout pass run, and the
        // click then builds a new banner that reads the measured container.
        activity.requireViewById<View>(R.id.adViewContainer).layoutParams.width = 400
        activity.requireViewById<View>(R.id.adViewContainer).requestLayout()
        idleFor(100)
        activity.requireViewById<View>(R.id.gdprBtn).performClick()
        idleFor(0)
        assertEquals(200, banner(activity).adSize!!.width)
    }

    @Test
    fun adNetworksGetTheConsentFlagAndTheAppIds() {
        // Fresh preferences plus a failed update leave the status at UNKNOWN, so ads cannot be
        // requested and every flag reads as no consent.
        UserMessagingPlatform.updateError = "offline"
        start()
        idleFor(0)
        assertEquals(false, VunglePrivacySettings.gdprStatus)
        assertEquals(false, VunglePrivacySettings.ccpaStatus)
        assertEquals(0, PangleMediationAdapter.consent)

        UserMessagingPlatform.updateError = null
        val activity = start()
        idleFor(0)
        assertEquals(true, VunglePrivacySettings.gdprStatus)
        assertEquals(true, VunglePrivacySettings.ccpaStatus)
        assertEquals(1, PangleMediationAdapter.consent)
        assertEquals(activity.getString(R.string.lift_appid), VungleAds.appId)
        assertEquals(activity.getString(R.string.pangle_appid), PAGSdk.config!!.appId)
        assertEquals(R.mipmap.ic_launcher, PAGSdk.config!!.appIcon)
    }
}
