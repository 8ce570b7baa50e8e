// Stand-in for the StartApp SDK, which is not served here. It never has an ad: showAd reports
// adNotDisplayed.
package com.startapp.android.publish.adsCommon

import android.content.Context

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

class Ad

class StartAppAd(context: Context) {
    fun showAd(listener: AdDisplayListener) = listener.adNotDisplayed(null)
}
