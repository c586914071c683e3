// Stand-in for the Pangle mediation adapter (not served here): keeps the consent it is given.
package com.google.ads.mediation.pangle

object PangleMediationAdapter {
    var consent: Int? = null

    fun setPAConsent(consent: Int) {
        this.consent = consent
    }
}
