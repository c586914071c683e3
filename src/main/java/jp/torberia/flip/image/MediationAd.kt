/*
 * Sets up two mediated ad networks, Vungle and Pangle, passing one consent flag to each before
 * starting it. mediationInit is the only public entry point; it runs the Vungle setup and then the
 * Pangle setup. Each network reports its result only to the log.
 */
package jp.torberia.flip.image

import android.content.Context
import android.util.Log
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.google.ads.mediation.pangle.PangleMediationAdapter
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.VunglePrivacySettings

class MediationAd(private val context: Context){

    /**
     * The same flag goes to both networks, and neither call here waits for the other's init
     * callback.
     */
    fun mediationInit(consent: Boolean){
        liftoffInit(consent)
        pangleInit(consent)
    }

    private fun liftoffInit(personalizedAds: Boolean) {
        // The SDK is given the application context rather than whatever Context the class was
        // built with.
        val context = context.applicationContext

        /* Set the VG AdNetwork GDPR status */
        VunglePrivacySettings.setGDPRStatus(personalizedAds, "v1.0.0")
        // The same flag sets the CCPA status, so true means consent under both the GDPR and CCPA
        // settings.
        VunglePrivacySettings.setCCPAStatus(personalizedAds)
        val appId = context.getString(R.string.lift_appid)

        // Success and failure are only logged; nothing here retries or reports back to the caller.
        VungleAds.init(context, appId, object : InitializationListener{
            override fun onSuccess() {
                Log.d("TEST11", "VungleAds onSuccess")
            }

            override fun onError(vungleError: VungleError) {
                Log.d("TEST11", "vungleError:${vungleError.message}")
            }
        })

    }

    private fun pangleInit(personalizedAds: Boolean) {
        // Pangle takes consent as an Int, so the flag goes through toInt below: true becomes 1 and
        // false becomes 0.
        PangleMediationAdapter.setPAConsent(personalizedAds.toInt())

        // Unlike liftoffInit, this passes the raw context to PAGSdk.init; buildNewConfig switches
        // to the application context only to read the app id.
        val config = buildNewConfig(context = context)
        PAGSdk.init(context, config, object : PAGSdk.PAGInitCallback{
            override fun success() {
                Log.i("TEST11", "pangle init success: ")
            }

            override fun fail(code: Int, msg: String?) {
                Log.i("TEST11", "pangle init fail: $code")
            }

        })
    }

    fun Boolean.toInt(): Int = if (this) 1 else 0
    private fun buildNewConfig(context: Context): PAGConfig {
        val context = context.applicationContext
        val appId = context.getString(R.string.pangle_appid)
        // The launcher icon's resource id is passed to the config, not a bitmap.
        val icon = R.mipmap.ic_launcher

        val builder = PAGConfig.Builder()
            .appId(appId)
            .appIcon(icon)
            .debugLog(true)
            .supportMultiProcess(false)
        return builder.build()
    }



}
