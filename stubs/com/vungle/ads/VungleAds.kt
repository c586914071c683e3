// Stand-in for the Liftoff (Vungle) ad network SDK (not served here): no network. It keeps what it
// is given where a test can read it, and init reports success on the main looper.
package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object VunglePrivacySettings {
    var gdprStatus: Boolean? = null
    var ccpaStatus: Boolean? = null

    fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String) {
        gdprStatus = optIn
    }

    fun setCCPAStatus(optIn: Boolean) {
        ccpaStatus = optIn
    }
}

object VungleAds {
    var appId: String? = null

    fun init(context: Context, appId: String, callback: InitializationListener) {
        this.appId = appId
        Handler(Looper.getMainLooper()).post { callback.onSuccess() }
    }
}

interface InitializationListener {
    fun onSuccess()
    fun onError(vungleError: VungleError)
}

class VungleError(val message: String)
