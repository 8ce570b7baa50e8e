// Stand-in for the Facebook Audience Network SDK, which is not served here. It never has an ad:
// every load reports an error through the listener given.
package com.facebook.ads

import android.content.Context
import android.view.View

interface Ad

class AdError

interface AdListener {
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
}

enum class AdSize { BANNER_HEIGHT_50 }

class LoadAdConfig(val listener: AdListener?) {
    class Builder {
        private var listener: AdListener? = null

        fun withAdListener(listener: AdListener): Builder {
            this.listener = listener
            return this
        }

        fun build() = LoadAdConfig(listener)
    }
}

private fun noFill(ad: Ad, config: LoadAdConfig?) {
    config?.listener?.onError(ad, AdError())
}

class AdView(context: Context, placementId: String, adSize: AdSize) : View(context), Ad {
    fun buildLoadAdConfig() = LoadAdConfig.Builder()
    /**
     * loadAd calls onError before it returns, whereas the real SDK loads in the background and
     * reports later, with an ad when one is filled.
     */
    fun loadAd(config: LoadAdConfig?) = noFill(this, config)
    fun destroy() {}
}

class InterstitialAd(context: Context?, placementId: String) : Ad {
    val isAdLoaded = false
    fun buildLoadAdConfig() = LoadAdConfig.Builder()
    fun loadAd(config: LoadAdConfig?) = noFill(this, config)
    fun show() = false
    fun destroy() {}
}
