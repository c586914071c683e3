// Stand-in for Google Mobile Ads (not served here): a plain ad service with no network. Callbacks
// are posted to the main looper, as the real service answers later. A load succeeds unless a test
// sets MobileAds.loadError; a show succeeds unless a test sets MobileAds.showError.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    var loadError: String? = null
    var showError: String? = null

    fun initialize(context: Context, onInitializationComplete: () -> Unit) {
        Handler(Looper.getMainLooper()).post { onInitializationComplete() }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** A banner as wide as asked (dp) and 50 dp high. */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, 50)
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

/** A banner that shows a plain box with the word "Ad" once a load succeeds. */
class AdView(context: Context) : TextView(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var loads = 0
    private var destroyed = false

    /** A destroyed banner answers no load that is still under way. */
    fun destroy() {
        destroyed = true
    }

    fun loadAd(request: AdRequest) {
        loads++
        Handler(Looper.getMainLooper()).post {
            if (destroyed) return@post
            val error = MobileAds.loadError
            if (error != null) {
                adListener?.onAdFailedToLoad(LoadAdError(error))
            } else {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.LTGRAY)
            }
        }
    }
}
