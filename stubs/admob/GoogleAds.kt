// Stand-in for the Google Mobile Ads SDK, which is not served here. It never has an ad, so no
// listener is ever called.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdClosed() {}
}

class AdSize {
    companion object {
        val BANNER = AdSize()
    }
}

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    // No listener is given to a banner, so its failed load has no one to tell.
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    /**
     * The id is dropped here; the SDK keeps it for loading.
     */
    fun setAdUnitId(adUnitId: String) {}

    fun setAdListener(listener: AdListener) {}

    fun loadAd(request: AdRequest?) {}

    val isLoaded = false

    fun show() {}
}
