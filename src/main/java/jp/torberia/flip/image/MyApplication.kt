/*
 * Starts the Google Mobile Ads SDK, preloads an app-open ad when the process starts, and shows
 * that ad when the process comes to the foreground. Activity callbacks record the last started
 * Activity while no ad is showing. When the process lifecycle observer sees ON_START, it waits
 * five seconds and asks AppOpenAdManager to show its ad on that Activity. appOpenAdManager is
 * assigned in onCreate, and both callbacks rely on that.
 */
package jp.torberia.flip.image

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyApplication : Application(), Application.ActivityLifecycleCallbacks , LifecycleEventObserver{

    private var currentActivity: Activity? = null
    private lateinit var appOpenAdManager: AppOpenAdManager

    override fun onCreate() {
        super.onCreate()

        registerActivityLifecycleCallbacks(this)

        // MobileAds initializes on an IO coroutine so that onCreate does not block. Its completion
        // callback is empty, and the ad load below does not wait for it.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(this@MyApplication) {}
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        //最初のアプリ起動時の広告ユニットID
        val initAppOpenAdPlacementID = resources.getString(R.string.initAd)
        appOpenAdManager = AppOpenAdManager(adUnitId = initAppOpenAdPlacementID)
        appOpenAdManager.loadAd(this)
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        // An Activity started while an ad is showing is not recorded, so currentActivity keeps the
        // one that was in front before the ad.
        if(!appOpenAdManager.isShowingAd){
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        Log.d("MyApplication", "onStateChanged")
        if (event == Lifecycle.Event.ON_START) {
            currentActivity?.let {
                // The show is posted to the main looper after 5000 ms. It uses the Activity
                // captured at ON_START, even if another Activity starts during the wait.
                Handler(Looper.getMainLooper()).postDelayed({
                    showAdIfAvailable(it)
                }, 5000)
            }
        }
    }

    private fun showAdIfAvailable(activity: Activity) {
        showAdIfAvailable(activity, object : OnShowAdCompleteListener {
            override fun onShowAdComplete() {
                Log.d("TEST11", "onShowAdComplete")
            }
        })
    }

    /**
     * This public overload takes the caller's listener; the private overload above passes a
     * listener that only logs.
     */
    fun showAdIfAvailable(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(
            activity , onShowAdCompleteListener
        )
    }

}
