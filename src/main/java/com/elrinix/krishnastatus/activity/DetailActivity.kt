/*
 * Plays one video passed in through intent extras and lets the user download it, report it, or
 * open the privacy and store links, with banner and interstitial ads around these actions.
 * onCreate reads the extras, binds the views, starts loading the Facebook interstitial, logs a
 * view, and registers a receiver for completed downloads, which onDestroy unregisters. A download
 * tap passes a permission check and a counter kept in AppConfig: most taps download at once, while
 * an ad turn defers the download to whichever ad callback ends the ad. startDownload records a
 * timestamp file name in downloadedFileName, and the receiver rebuilds the path from it to send
 * the finished file to the com.whatsapp package.
 */
package com.elrinix.krishnastatus.activity

import android.Manifest
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdRequest
import com.elrinix.krishnastatus.R
import com.elrinix.krishnastatus.utilsfile.AppConfig
import com.elrinix.krishnastatus.utilsfile.MapPostRequest
import com.elrinix.krishnastatus.utilsfile.MyApplication
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.Volley

import java.io.File

import org.json.JSONObject

class DetailActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Set to this in onCreate before anything reads it; hasPermissions, logAction and sendReport
     * assert it non-null, so they rely on onCreate having run first.
     */
    var context: Context? = null
    /**
     * The values below come from the launching intent's extras and are null when an extra is
     * absent; logAction, run from onCreate, asserts videoId non-null, so the intent must carry it.
     */
    private var videoName: String? = null
    var videoLink: String? = null
    private var viewLabel: String? = null
    private var downloadLabel: String? = null
    private var videoId: String? = null
    private var backButton: RelativeLayout? = null
    private var adContainer: RelativeLayout? = null
    private var menuButton: RelativeLayout? = null
    private var reportButton: LinearLayout? = null
    private var rateButton: LinearLayout? = null
    private var privacyButton: LinearLayout? = null
    private var videoView: VideoView? = null
    private var menuLayout: RelativeLayout? = null
    private var upperLayout: RelativeLayout? = null
    private var nameText: TextView? = null
    private var viewsText: TextView? = null
    private var downloadsText: TextView? = null
    private var downloadManager: DownloadManager? = null
    private var downloadImage: ImageView? = null
    /**
     * Written by startDownload and read by the completion receiver; it holds only the name from
     * the most recent startDownload call.
     */
    var downloadedFileName: String? = null
    var reportPopup: PopupWindow? = null
    var progressDialog: ProgressDialog? = null
    /**
     * The download tap sets this to 1, which makes the receiver share the file; any other value
     * makes the receiver only show a toast.
     */
    var shareOnComplete = 0
    /**
     * Created in onCreate but loaded only by loadAdmobInterstitialAd, which runs after the
     * Facebook interstitial reports an error.
     */
    private var admobInterstitialAd: com.google.android.gms.ads.InterstitialAd? = null
    private var interstitialAd: com.facebook.ads.InterstitialAd? = null
    private var bannerAd: AdView? = null
    private var adRequest: AdRequest? = null
    /**
     * The three permissions checked by hasPermissions and requested with code 111, the code
     * onRequestPermissionsResult handles.
     */
    private var permissions: Array<String>? = null
    /**
     * Stays empty until a radio button in the report popup is checked, so a report sent with no
     * choice carries an empty category.
     */
    private var reportCategory = ""
    private var resumeVideo: Boolean = true
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it listens for the whole
     * life of the activity.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        context = this
        videoName = intent.getStringExtra("VideoName")
        videoLink = intent.getStringExtra("VideoLink")
        downloadLabel = intent.getStringExtra("download")
        viewLabel = intent.getStringExtra("view")
        videoId = intent.getStringExtra("videoId")
        // Not cancelable, so it blocks the screen until one of sendReport's two listeners
        // dismisses it.
        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage("Please Wait.")
        progressDialog?.setCancelable(false)
        permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE)
        admobInterstitialAd = com.google.android.gms.ads.InterstitialAd(MyApplication.appContext())
        admobInterstitialAd?.setAdUnitId(AppConfig.admobInterstitialUnitId())
        adRequest = AdRequest.Builder().build()
        interstitialAd = com.facebook.ads.InterstitialAd(context, AppConfig.interstitialAdId())
        // Loading starts here so that an ad may be ready by the time the counter reaches its ad
        // turn.
        loadInterstitialAd()

        // context is assigned above, so the assertion inside logAction holds at this point.
        logAction("view")
        nameText = findViewById(R.id.txtName)
        viewsText = findViewById(R.id.txtView)
        downloadsText = findViewById(R.id.txtDownloads)
        videoView = findViewById(R.id.VideoView)
        menuLayout = findViewById(R.id.layoutMenu)
        upperLayout = findViewById(R.id.layoutUpper)
        backButton = findViewById(R.id.btnBack)
        menuButton = findViewById(R.id.btnMenu)
        adContainer = findViewById(R.id.layoutAdv)
        privacyButton = findViewById(R.id.btnPrivacy)
        rateButton = findViewById(R.id.btnRateus)
        reportButton = findViewById(R.id.btnReport)
        downloadImage = findViewById(R.id.imgDownload)
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Any exception from parsing or setting the source, for example a null link, is swallowed,
        // so the rest of the screen still loads without playback.
        try {
            val uri: Uri = Uri.parse(videoLink)
            videoView?.setVideoURI(uri)
        } catch (e: Exception) {

        }
        // Playback starts by itself as soon as the player is prepared.
        videoView?.setOnPreparedListener {
            videoView?.start()
        }
        nameText?.text = videoName
        viewsText?.text = viewLabel
        downloadsText?.text = downloadLabel
        backButton?.setOnClickListener(this)
        menuButton?.setOnClickListener(this)
        downloadImage?.setOnClickListener(this)
        upperLayout?.setOnClickListener(this)
        privacyButton?.setOnClickListener(this)
        rateButton?.setOnClickListener(this)
        reportButton?.setOnClickListener(this)
        // The banner is always created, so onDestroy can destroy it, but it is attached and loaded
        // only when AppConfig reports a connection.
        bannerAd = AdView(this, AppConfig.bannerAdId(), AdSize.BANNER_HEIGHT_50)
        if (AppConfig.isConnected(this)) {
            // The container is cleared first so it never holds more than one banner.
            adContainer?.removeAllViews()
            adContainer?.addView(bannerAd)
            val loadAdConfig = bannerAd?.buildLoadAdConfig()?.withAdListener(object : AdListener {
                override fun onAdLoaded(ad: Ad) {}
                override fun onError(ad: Ad, adError: AdError) {
                    // Fall back to an AdMob banner when the Facebook banner fails
                    adContainer?.removeAllViews()
                    val adView = com.google.android.gms.ads.AdView(this@DetailActivity)
                    adView.adSize = com.google.android.gms.ads.AdSize.BANNER
                    adView.adUnitId = AppConfig.admobBannerUnitId()
                    adContainer?.addView(adView)
                    val adRequest = AdRequest.Builder().build()
                    adView.loadAd(adRequest)
                }
                override fun onAdClicked(ad: Ad) {}
                override fun onLoggingImpression(ad: Ad) {}
            })?.build()
            bannerAd?.loadAd(loadAdConfig)

        }
        registerDownloadReceiver()
    }

    /**
     * The receiver reacts to each ACTION_DOWNLOAD_COMPLETE broadcast delivered while it is
     * registered, and rebuilds the file path from the fields above rather than from the intent.
     */
    private fun registerDownloadReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (shareOnComplete == 1) {
                    // Must match the destination set in startDownload: with downloadedFileName
                    // "N.mp4" this becomes the external storage path plus /Download/, the folder
                    // name, then /N.mp4. If no such file exists, nothing is shown.
                    val path = Environment.getExternalStorageDirectory().path + "/Download/" + AppConfig.folderName() + "/" + downloadedFileName
                    val file = File(path)
                    if (file.exists()) {
                        var uri: Uri
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            uri = FileProvider.getUriForFile(this@DetailActivity.context!!, getString(R.string.file_provider_authority), file)
                        } else {
                            uri = Uri.parse(file.toURI().toString())
                        }
                        val share = Intent()
                        share.action = Intent.ACTION_SEND
                        // Restricting the intent to this package makes startActivity throw
                        // ActivityNotFoundException when it is not installed, which the catch
                        // below turns into a toast.
                        share.setPackage("com.whatsapp")
                        share.putExtra(Intent.EXTRA_STREAM, uri)
                        share.type = "video/mp4"
                        // Lets the receiving app read the content URI without holding storage
                        // permission itself.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        try {
                            startActivity(share)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(applicationContext, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show()
                            return
                        }
                    }
                } else {
                    Toast.makeText(applicationContext, "Download Completed.", Toast.LENGTH_LONG).show()
                }
            }
        }
        registerReceiver(downloadReceiver, filter)
    }

    /**
     * Does nothing when offline, leaving the popup open. Otherwise the progress dialog is shown
     * and both the success and error listeners dismiss it and the popup, so the user sees the same
     * result either way.
     */
    private fun sendReport(report: String, desc: String) {
        if (AppConfig.isConnected(context!!)) {
            val url = AppConfig.baseUrl() + AppConfig.reportPath()
            progressDialog?.show()
            val params = HashMap<String, String>()
            params["video_id"] = videoId!!
            params["video_report"] = report
            params["report_description"] = desc
            // The chosen category travels in video_report; this field is a separate value taken
            // from AppConfig.
            params["video_report_cat"] = AppConfig.videoReportCat()
            params["secure_token_key"] = AppConfig.secureTokenKey()
            val request = MapPostRequest(Request.Method.POST, url, params, Response.Listener<JSONObject> { response ->
                progressDialog?.dismiss()
                reportPopup?.dismiss()
            }, Response.ErrorListener { error ->
                progressDialog?.dismiss()
                reportPopup?.dismiss()
            })
            // Each call builds a new request queue and turns response caching off for this POST.
            request.setShouldCache(false)
            Volley.newRequestQueue(context).add(request)
        }
    }

    /**
     * Sends the action without waiting: both listeners are empty, and offline calls are skipped
     * without retry.
     */
    private fun logAction(action: String) {
        if (AppConfig.isConnected(context!!)) {
            val url = AppConfig.baseUrl() + AppConfig.logPath()
            val params = HashMap<String, String>()
            params["action_status"] = action
            params["video_id"] = videoId!!
            params["secure_token_key"] = AppConfig.secureTokenKey()
            val request = MapPostRequest(Request.Method.POST, url, params, Response.Listener<JSONObject> {

            }, Response.ErrorListener {

            })
            request.setShouldCache(false)
            Volley.newRequestQueue(context).add(request)
        }
    }

    /**
     * Closes the screen directly, so the back button and btnBack both just finish the activity.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgDownload -> {
                // Set before the permission check, so even a tap that only asks for permissions
                // makes the next completed download share rather than toast.
                shareOnComplete = 1
                // Exceptions anywhere in this branch are swallowed, and logAction("download")
                // below runs whatever happens here, including when permissions were only
                // requested.
                try {
                    if (hasPermissions()) {
                        // Worked example starting from 1: taps give 2 and download, 3 and
                        // download, then equal 3, reset to 1 and show an ad, so one tap in three
                        // waits for an ad.
                        if (AppConfig.downloadCount() == 3) {
                            AppConfig.setDownloadCount(1)
                            // The download is not started on this path. It starts from the ad's
                            // own callback: onInterstitialDismissed here, the listener set in
                            // loadAdmobInterstitialAd for the second choice, and adHidden or
                            // adNotDisplayed for StartApp.
                            if (interstitialAd?.isAdLoaded!!) {
                                interstitialAd?.show()
                            } else if (admobInterstitialAd?.isLoaded!!) {
                                admobInterstitialAd?.show()
                            } else {
                                // Used when neither interstitial has loaded; the download runs
                                // whether the StartApp ad is hidden after showing or fails to
                                // show.
                                val startApp = StartAppAd(this)
                                startApp.showAd(object : AdDisplayListener {

                                    override fun adHidden(ad: com.startapp.android.publish.adsCommon.Ad?) {
                                        Toast.makeText(applicationContext, "Download Started.", Toast.LENGTH_LONG).show()
                                        startDownload(videoLink!!)
                                    }

                                    override fun adDisplayed(ad: com.startapp.android.publish.adsCommon.Ad?) {

                                    }

                                    override fun adClicked(ad: com.startapp.android.publish.adsCommon.Ad?) {

                                    }

                                    override fun adNotDisplayed(ad: com.startapp.android.publish.adsCommon.Ad?) {
                                        Toast.makeText(applicationContext, "Download Started.", Toast.LENGTH_LONG).show()
                                        startDownload(videoLink!!)

                                    }


                                })
                            }
                        } else {

                            // Advances the counter and downloads at once, with no ad.
                            AppConfig.setDownloadCount(AppConfig.downloadCount() + 1)
                            Toast.makeText(applicationContext, "Download Started.", Toast.LENGTH_LONG).show()
                            startDownload(videoLink!!)
                        }
                    } else {

                        // The download then starts from onRequestPermissionsResult if the user
                        // grants every permission.
                        ActivityCompat.requestPermissions(this, permissions!!, 111)
                    }
                } catch (e: Exception) {

                }
                logAction("download")
            }
            R.id.btnBack -> {
                onBackPressed()
            }
            R.id.btnMenu -> {
                // Opening the menu pauses the video and closing it resumes playback; tapping the
                // upper layout also closes it.
                if (menuLayout?.visibility == View.VISIBLE) {
                    menuLayout?.visibility = View.GONE
                    videoView?.start()
                } else {
                    menuLayout?.visibility = View.VISIBLE
                    videoView?.pause()
                }
            }
            R.id.btnPrivacy -> {
                startActivity(Intent(applicationContext, PrivacyPolicyActivity::class.java))
            }
            R.id.layoutUpper -> {
                menuLayout?.visibility = View.GONE
                videoView?.start()
            }
            R.id.btnRateus -> {
                // Opens the store listing for this app's own package name.
                val uri: Uri = Uri.parse("market://details?id=" + packageName)
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                startActivity(goToMarket)
            }
            R.id.btnReport -> {
                val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val popupView = layoutInflater.inflate(R.layout.resultpop, null)
                val animation = AnimationUtils.loadAnimation(this, R.anim.popupanim)
                popupView.animation = animation
                // Full-screen and focusable, so the description field can take keyboard input and
                // the popup takes touches away from the screen behind it.
                reportPopup = PopupWindow(popupView, MATCH_PARENT, MATCH_PARENT, true)
                reportPopup?.setTouchable(true)
                reportPopup?.setFocusable(true)
                reportPopup?.showAtLocation(popupView, Gravity.CENTER, 0, 0)
                reportPopup?.setAnimationStyle(R.anim.popupanim)
                val sendButton = popupView.findViewById<TextView>(R.id.btnSubmit)
                val cancelButton = popupView.findViewById<TextView>(R.id.btnCancel)
                val desc = popupView.findViewById<EditText>(R.id.txtDesc)
                val radio = popupView.findViewById<RadioGroup>(R.id.rGroup)
                radio.setOnCheckedChangeListener { group, checkedId ->
                    when (checkedId) {
                        R.id.rButton1 -> {
                            reportCategory = "Copyright"
                        }
                        R.id.rButton2 -> {
                            reportCategory = "Sexual"
                        }
                        else -> {
                            reportCategory = "Other"
                        }
                    }
                }
                sendButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Only an empty description blocks sending; an unchosen category is sent
                        // as an empty string.
                        if (desc.text.toString().length > 0) {
                            sendReport(reportCategory, desc.text.toString())
                        } else {
                            Toast.makeText(applicationContext, resources.getString(R.string.enter_desc), Toast.LENGTH_SHORT).show()
                        }
                    }

                })
                cancelButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        reportPopup?.dismiss()
                    }

                })
            }
        }
    }

    /**
     * Loads the Facebook interstitial once per activity. Its dismissal is what starts the deferred
     * download, and a load error hands over to the AdMob interstitial.
     */
    private fun loadInterstitialAd() {
        if (interstitialAd != null) {
            val loadAdConfig = interstitialAd?.buildLoadAdConfig()?.withAdListener(object : InterstitialAdListener {
                override fun onInterstitialDisplayed(ad: Ad) {


                }

                // The ad-turn tap did not download, so closing the ad is what starts the download.
                override fun onInterstitialDismissed(ad: Ad) {
                    Toast.makeText(applicationContext, "Download Started.", Toast.LENGTH_LONG).show()
                    startDownload(videoLink!!)
                }

                // Only this error path loads the AdMob interstitial, so the isLoaded check in
                // onClick is false until Facebook has failed.
                override fun onError(ad: Ad, adError: AdError) {
                    loadAdmobInterstitialAd()
                }

                override fun onAdLoaded(ad: Ad) {

                }

                override fun onAdClicked(ad: Ad) {

                }

                override fun onLoggingImpression(ad: Ad) {

                }

            })?.build()
            interstitialAd?.loadAd(loadAdConfig)

        }


    }

    /**
     * The listener is set before loading, so closing this ad after it is shown from onClick starts
     * the deferred download.
     */
    private fun loadAdmobInterstitialAd() {
        admobInterstitialAd?.setAdListener(object : com.google.android.gms.ads.AdListener() {

            override fun onAdLoaded() {

            }

            override fun onAdClosed() {
                Toast.makeText(applicationContext, "Download Started.", Toast.LENGTH_LONG).show()
                startDownload(videoLink!!)
            }

        })
        admobInterstitialAd?.loadAd(adRequest)
    }

    override fun onDestroy() {
        if (bannerAd != null) {
            bannerAd?.destroy()
        }
        if (interstitialAd != null) {
            interstitialAd?.destroy()
        }
        // Pairs with registerReceiver in onCreate; unregistering here stops the receiver from
        // running after the activity is gone.
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    /**
     * Queues the video with DownloadManager, which downloads it in the background and broadcasts
     * the completion that the receiver handles.
     */
    private fun startDownload(url: String) {
        val path = Environment.getExternalStorageDirectory().path + "/Download/" + AppConfig.folderName()
        val file = File(path)
        // Makes sure the app's folder under Download exists before the download is queued.
        if (!file.exists())
            file.mkdirs()
        // A millisecond timestamp gives each download its own name, so repeated downloads of the
        // same video do not overwrite each other, e.g. N.mp4.
        var filename = System.currentTimeMillis().toString() + ".mp4"
        filename = filename.replace(" ", "")
        downloadedFileName = filename
        val link = Uri.parse(url)
        val request = DownloadManager.Request(link)
        // Wi-Fi or mobile data may be used, but not mobile data while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or
                DownloadManager.Request.NETWORK_MOBILE)
        request.setAllowedOverRoaming(false)
        request.setTitle(videoName)
        request.setDescription(videoName)
        // Relative to the public Downloads directory, matching the path the completion receiver
        // rebuilds.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/" + AppConfig.folderName()
                + "/"
                + filename)

        request.allowScanningByMediaScanner()
        // The notification stays visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        downloadManager?.enqueue(request)
    }

    /**
     * Returns false at the first permission not yet granted, so all three must be granted for a
     * true result.
     */
    private fun hasPermissions(): Boolean {
        for (per: String in permissions!!) {
            if (ContextCompat.checkSelfPermission(context!!, per) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true

    }

    /**
     * Handles only code 111. When everything is granted, the download starts directly, without
     * checking or advancing the ad counter.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {

            111 -> {

                if (hasPermissions()) {

                    Toast.makeText(applicationContext, "Download Started.", Toast.LENGTH_LONG).show()
                    startDownload(videoLink!!)
                } else if (this.permissions!!.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) {
                    // Denial asks again immediately, so the dialog repeats until the user grants
                    // the permissions or denies them for good; a permission the system will not
                    // grant is never asked for again.
                    ActivityCompat.requestPermissions(this, this.permissions!!, 111)
                }
            }
        }
    }

    /**
     * Works with onResume so that a video the user had already paused, for example by opening the
     * menu, stays paused when the activity returns.
     */
    override fun onPause() {
        // resumeVideo is cleared only when this branch runs, so onResume calls start() only if
        // pause acted here.
        if (videoView?.isPlaying!!) {
            videoView?.pause()
            resumeVideo = false
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (resumeVideo == false) {
            videoView?.start()
            resumeVideo = true
        }
    }
}
