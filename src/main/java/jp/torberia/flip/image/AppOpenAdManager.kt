/*
 * Loads and shows app-open ads behind several gates: a show time persisted in SharedPreferences
 * blocks a new show for one hour, a loaded ad counts only for four hours, and flags stop
 * overlapping loads or shows. loadAd only preloads. showAdIfAvailable either shows the cached ad
 * or, when none is ready, waits or calls loadAdAndShow, whose callbacks re-enter showAdIfAvailable
 * with retryCount growing until the cap. appOpenAd, isLoadingAd, loadTime and retryCount are
 * shared by both load paths and the full-screen callbacks. The show callbacks clear the ad, call
 * the listener and preload the next one.
 */
package jp.torberia.flip.image

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

class AppOpenAdManager(val adUnitId: String) {

    companion object {
        private const val PREFS_NAME = "dataStore"
        private const val KEY_LAST_AD_SHOWN_TIME = "lastAppOpenAdShownTime"
        /**
         * 3,600,000 ms.
         */
        private const val MIN_AD_INTERVAL_MILLIS = 1 * 60 * 60 * 1000L // 1時間
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * With no stored time the default 0 makes the difference huge, so the first show isn't
     * blocked.
     */
    private fun wasAdShownLessThanOneHourAgo(context: Context): Boolean {
        val last = prefs(context).getLong(KEY_LAST_AD_SHOWN_TIME, 0L)
        return Date().time - last < MIN_AD_INTERVAL_MILLIS
    }

    private fun recordAdShownTime(context: Context) {
        // apply() writes asynchronously.
        prefs(context).edit().putLong(KEY_LAST_AD_SHOWN_TIME, Date().time).apply()
    }

    private var appOpenAd: AppOpenAd? = null
    private var isLoadingAd = false
    private var retryCount = 0
    private val LOG_TAG = "MyApplication"
    private val MAX_RETRY_COUNT = 6


    /**
     * Preload only; a failure just clears the loading flag, with no retry here.
     */
    fun loadAd(context: Context) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoadingAd || isAdAvailable()) return
        isLoadingAd = true
        val request = AdRequest.Builder().build()

        AppOpenAd.load(
            context, adUnitId, request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    Log.d(LOG_TAG, "loadAd:Ad was loaded.")
                    appOpenAd = ad
                    isLoadingAd = false
                    // Starts the four-hour freshness window checked by isAdAvailable.
                    loadTime = Date().time
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(LOG_TAG, "loadAd:onAdFailedToLoad:" + loadAdError.message)
                    isLoadingAd = false
                }
            })
    }

    var isShowingAd = false
    private var loadTime: Long = 0

    /**
     * For 4 hours the limit is 14,400,000 ms; the Int per-hour value times the Long hour count
     * gives a Long.
     */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    private fun isAdAvailable(): Boolean {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)
    }

    fun showAdIfAvailable(
        activity: Activity,
        onShowAdCompleteListener: OnShowAdCompleteListener
    ) {
        // Returns without calling the listener, so that caller isn't notified.
        if (isShowingAd) {
            Log.d(LOG_TAG, "The app open ad is already showing.")
            return
        }

        // Skipping still calls the listener so the caller continues, then preloads for the next
        // time.
        if (wasAdShownLessThanOneHourAgo(activity)) {
            Log.d(LOG_TAG, "Ad was shown less than an hour ago. Skipping.")
            // 広告を表示しないが、リスナーを呼び出して処理を続行させる
            retryCount = 0 // リトライカウントをリセット
            onShowAdCompleteListener.onShowAdComplete()
            loadAd(activity) // 次回用にロード
            return
        }



        if (!isAdAvailable()) {
            Log.d(LOG_TAG, "The app open ad is not ready yet.")
            Log.d(LOG_TAG, retryCount.toString())
            // Each unready call raises retryCount first, so waits run 5 s, 10 s, and so on up to
            // 30 s; at 6 the listener is called and the cycle ends.
            if (retryCount >= MAX_RETRY_COUNT) {
                Log.d(LOG_TAG, "Max retry count reached.")
                onShowAdCompleteListener.onShowAdComplete()
                retryCount = 0
                loadAd(activity)
                return
            }

            // 広告が存在しない場合
            retryCount++ // リトライ回数をインクリメント
            if (isLoadingAd) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    showAdIfAvailable(activity, onShowAdCompleteListener)
                }, retryCount * 5000L) // リトライ回数×5秒後に再試行
            } else {
                // With no load in flight, a load is started whose success calls back into this
                // method.
                loadAdAndShow(activity, onShowAdCompleteListener) // 広告をロードして表示
            }
            return
        }

        retryCount = 0 // リトライカウントをリセット
        // Set before show() so dismissal or failure clears the used ad, resets the flags and
        // preloads another.
        appOpenAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(LOG_TAG, "Ad dismissed fullscreen content.")
                    appOpenAd = null
                    isShowingAd = false
                    onShowAdCompleteListener.onShowAdComplete()
                    loadAd(activity )
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(LOG_TAG, adError.message)
                    appOpenAd = null
                    isShowingAd = false
                    retryCount = 0
                    onShowAdCompleteListener.onShowAdComplete()
                    loadAd(activity)
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d(LOG_TAG, "Ad showed fullscreen content.")
                    // The interval starts only when an ad is actually displayed, so failed shows
                    // don't block the next hour.
                    recordAdShownTime(activity)
                }
            }
        // Set before show() so repeated calls during display return early.
        isShowingAd = true
        appOpenAd?.show(activity)
    }

    /**
     * Unlike loadAd, there is no guard against an existing load; it is reached only when
     * isLoadingAd is false.
     */
    private fun loadAdAndShow(
        activity: Activity,
        onShowAdCompleteListener: OnShowAdCompleteListener,
    ) {
        isLoadingAd = true
        val request = AdRequest.Builder().build()

        AppOpenAd.load(
            activity, adUnitId, request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    Log.d(LOG_TAG, "Ad was loaded.")
                    appOpenAd = ad
                    isLoadingAd = false
                    loadTime = Date().time
                    showAdIfAvailable(activity, onShowAdCompleteListener) // 広告を表示
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    isLoadingAd = false
                    val errorMessage = loadAdError.message
                    // A frequency-cap message ends the attempt at once; other errors retry through
                    // showAdIfAvailable after retryCount × 5 s, where retryCount is already at
                    // least 1.
                    if (errorMessage.contains("Frequency", ignoreCase = true)) {
                        Log.d(LOG_TAG, "Frequency cap reached. END")
                        retryCount = 0
                        onShowAdCompleteListener.onShowAdComplete() // 広告が存在しないことを通知
                    } else {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            showAdIfAvailable(activity, onShowAdCompleteListener) // 再試行
                        }, retryCount * 5000L)
                    }
                }
            })
    }

}
