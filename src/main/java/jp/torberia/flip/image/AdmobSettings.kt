/*
 * Runs the user-consent flow through the User Messaging Platform and then fills a container with
 * one adaptive banner. checkGdpr must be called first: it stores the consent information and
 * decides whether to load a consent form (and show the consent button) or go straight to setAd.
 * loadForm and the button's listener share the stored form and consent information, and each calls
 * setAd once consent is settled. setAd sizes the banner to the container, delays its first load,
 * retries failed loads, and passes a consent-based flag to MediationAd.
 */
package jp.torberia.flip.image

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

class AdmobSettings(
    private val mActivity: Activity,
    private val gdprBtn: ImageView?,
    private val adViewContainer: FrameLayout
) {

    /**
     * Set only inside checkGdpr; loadForm and the button listener read it, so calling them earlier
     * throws an uninitialized-property exception.
     */
    private lateinit var consentInformation: ConsentInformation
    /**
     * Null until loadForm succeeds, so a tap on the consent button does nothing before then.
     */
    private var consentForm: ConsentForm? = null
    /**
     * Main-looper handler shared by the delayed first load and the failure retries, so setAd can
     * cancel both together.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun checkGdpr() {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        // Re-shows the last loaded form; after it closes, the banner is rebuilt only when consent
        // was obtained, and a new form is loaded for the next tap.
        gdprBtn?.setOnClickListener {
            consentForm?.let {
                it.show(mActivity) { _ ->
                    if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                        setAd()
                    }
                    loadForm()
                }

            }
        }
        UserMessagingPlatform.getConsentInformation(mActivity).apply {
            consentInformation = this
            requestConsentInfoUpdate(
                mActivity, params,
                {
                    // A form exists, so the button is shown and loadForm decides whether it must
                    // appear now.
                    if (consentInformation.isConsentFormAvailable) {
                        gdprBtn?.visibility = View.VISIBLE
                        loadForm()
                    } else {
                        gdprBtn?.visibility = View.GONE
                        setAd()
                    }
                },
                { formError ->
                    Log.d("TEST11", "Error")
                    Log.d("TEST11", formError.message)
                    gdprBtn?.visibility = View.GONE
                    setAd()
                }
            )
        }

    }


    private fun loadForm() {
        UserMessagingPlatform.loadConsentForm(
            mActivity,
            {
                consentForm = it
                // REQUIRED shows the form at once, and the banner waits for its result; any other
                // status shows the banner immediately.
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm?.show(mActivity) { _ ->
                        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                            setAd()
                        }
                        loadForm()
                    }
                } else {
                    setAd()
                }
            },
            {
                setAd()
            }
        )
    }

    /**
     * Converts the available width from pixels to dp for the adaptive size, e.g. 1080 px at
     * density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = mActivity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = adViewContainer.width.toFloat()


        // Width is 0 before the container is laid out, so the full screen width is used instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, adWidth)
    }


    private fun setAd() {
        // setAd can run several times in one consent flow, so earlier banners, with their pending
        // loads and retries, are destroyed and cleared to keep a single AdView.
        handler.removeCallbacksAndMessages(null)
        for (i in 0 until adViewContainer.childCount) (adViewContainer.getChildAt(i) as? AdView)?.destroy()
        adViewContainer.removeAllViews()
        val view = AdView(mActivity)
        view.adSize = getAdSize()
        view.adUnitId = mActivity.getString(R.string.footerAd)
        view.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d("TEST11", "onAdFailedToLoad:" + adError.message)
                // Each failure posts one retry after 5000 ms, so loading repeats until it succeeds
                // or setAd clears the handler.
                handler.postDelayed({
                    val adRequest = AdRequest.Builder().build()
                    view.loadAd(adRequest)
                }, 5000)
            }
        }
        adViewContainer.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))



        // The first request waits 2000 ms after initialize is called; the initialization callback
        // itself isn't awaited.
        handler.postDelayed({
            // Google Mobile Ads SDKを初期化
            MobileAds.initialize(mActivity) {
            }

            val adRequest = AdRequest.Builder().build()
            view.loadAd(adRequest)
        }, 2000)


        val consentInformation = UserMessagingPlatform.getConsentInformation(mActivity)
        val ad = MediationAd(mActivity)
        // Mediation gets true only for OBTAINED with ads allowed, or for NOT_REQUIRED; statuses
        // such as REQUIRED or UNKNOWN give false.
        if ((consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED
                    && consentInformation.canRequestAds())
            || consentInformation.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED
        ) {
            ad.mediationInit(true)
        } else {
            ad.mediationInit(false)
        }
    }
}
