// Stand-in for Google Mobile Ads' app-open ad (not served here): no network. Loads and shows
// answer on the main looper; they fail only with MobileAds.loadError or MobileAds.showError, which
// a test sets. A show reports shown, then dismissed.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class AppOpenAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        shownOn = activity
        Handler(Looper.getMainLooper()).post {
            val error = MobileAds.showError
            if (error != null) {
                fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(error))
            } else {
                fullScreenContentCallback?.onAdShowedFullScreenContent()
                fullScreenContentCallback?.onAdDismissedFullScreenContent()
            }
        }
    }

    abstract class AppOpenAdLoadCallback {
        abstract fun onAdLoaded(ad: AppOpenAd)
        abstract fun onAdFailedToLoad(loadAdError: LoadAdError)
    }

    companion object {
        var loads = 0
        var shownOn: Activity? = null

        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            loads++
            Handler(Looper.getMainLooper()).post {
                val error = MobileAds.loadError
                if (error != null) callback.onAdFailedToLoad(LoadAdError(error))
                else callback.onAdLoaded(AppOpenAd(adUnitId))
            }
        }
    }
}
