/*
 * Collects the app's settings: a connectivity check, a download counter in private shared
 * preferences, and fixed backend, folder and ad strings. Preferences and base_url need
 * MyApplication's onCreate to have run.
 */
package com.elrinix.krishnastatus.utilsfile

import android.content.Context
import android.net.ConnectivityManager

import com.elrinix.krishnastatus.R

object AppConfig {

    private const val PREFS = "app_config"
    private const val DOWNLOAD_COUNT = "download_count"

    /**
     * With no active network the info is null, and null == true is false, so being offline gives
     * false.
     */
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    // Counts download clicks towards the ad shown on every third one; starts at 1.
    fun downloadCount(): Int = prefs().getInt(DOWNLOAD_COUNT, 1)

    fun setDownloadCount(count: Int) {
        // apply writes to disk later but updates the in-memory value at once, so the next
        // downloadCount read sees the new count.
        prefs().edit().putInt(DOWNLOAD_COUNT, count).apply()
    }

    private fun prefs() = MyApplication.appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun baseUrl(): String = MyApplication.appContext().getString(R.string.base_url)

    fun logPath(): String = "api/log_action"

    fun reportPath(): String = "api/report_video"

    fun secureTokenKey(): String = "status-app-token"

    fun videoReportCat(): String = "video"

    fun folderName(): String = "StatusVideos"

    fun bannerAdId(): String = "banner-placement"

    fun interstitialAdId(): String = "interstitial-placement"

    fun admobBannerUnitId(): String = "admob-banner-unit"

    fun admobInterstitialUnitId(): String = "admob-interstitial-unit"
}
