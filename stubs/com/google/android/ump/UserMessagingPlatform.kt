// Stand-in for the consent SDK, User Messaging Platform (not served here): no network. The consent
// status is kept for the app in its SharedPreferences: REQUIRED with a form until a form has been
// shown, then OBTAINED; NOT_REQUIRED when a test sets formAvailable to false. An update fails only
// when a test sets updateError. Callbacks are posted to the main looper.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {
    var formAvailable = true
    var updateError: String? = null
    var formShows = 0

    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    fun loadConsentForm(context: Context, onLoaded: (ConsentForm) -> Unit, onFailure: (FormError) -> Unit) {
        Handler(Looper.getMainLooper()).post { onLoaded(ConsentForm(getConsentInformation(context))) }
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class FormError(val message: String)

class ConsentInformation internal constructor(context: Context) {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    private val prefs = context.getSharedPreferences("ump", Context.MODE_PRIVATE)

    val consentStatus: Int
        get() = prefs.getInt("consentStatus", ConsentStatus.UNKNOWN)

    val isConsentFormAvailable: Boolean
        get() = UserMessagingPlatform.formAvailable

    fun canRequestAds() =
        consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED

    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        onSuccess: () -> Unit, onFailure: (FormError) -> Unit
    ) {
        Handler(Looper.getMainLooper()).post {
            val error = UserMessagingPlatform.updateError
            if (error != null) {
                onFailure(FormError(error))
            } else {
                if (!isConsentFormAvailable) setStatus(ConsentStatus.NOT_REQUIRED)
                else if (consentStatus != ConsentStatus.OBTAINED) setStatus(ConsentStatus.REQUIRED)
                onSuccess()
            }
        }
    }

    internal fun setStatus(status: Int) = prefs.edit().putInt("consentStatus", status).apply()
}

class ConsentForm internal constructor(private val info: ConsentInformation) {
    /** The user is taken to give consent; the form then reports that it was dismissed. */
    fun show(activity: Activity, onDismissed: (FormError?) -> Unit) {
        UserMessagingPlatform.formShows++
        Handler(Looper.getMainLooper()).post {
            info.setStatus(ConsentInformation.ConsentStatus.OBTAINED)
            onDismissed(null)
        }
    }
}
