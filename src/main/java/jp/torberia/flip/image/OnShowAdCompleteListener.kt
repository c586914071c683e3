/*
 * Callback handed with an Activity to AppOpenAdManager.showAdIfAvailable; MyApplication's listener
 * only logs.
 */
package jp.torberia.flip.image

interface OnShowAdCompleteListener {
    fun onShowAdComplete()
}
