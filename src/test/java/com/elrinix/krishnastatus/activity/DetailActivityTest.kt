/*
 * Runs the video detail screen under Robolectric with five intent extras and checks its text,
 * playback, ads, permissions, downloads, sharing, menus and backend posts. Posts go to a JDK
 * HttpServer that the test binds on base_url's port. Its handler runs on the server's thread and
 * queues each form for the test thread to poll, while Volley's answers arrive only when the main
 * looper is idled. Offline cases clear the active network so AppConfig.isConnected returns false.
 */
package com.elrinix.krishnastatus.activity

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.app.DownloadManager.Request.NETWORK_MOBILE
import android.app.DownloadManager.Request.NETWORK_WIFI
import android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.elrinix.krishnastatus.R
import com.elrinix.krishnastatus.utilsfile.AppConfig
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {

    /**
     * Robolectric gives each test a fresh application, so the download count starts again from its
     * default of 1.
     */
    private val app = RuntimeEnvironment.getApplication()
    // The form POSTs the backend got, as "METHOD path" to the form's fields.
    private val posts = LinkedBlockingQueue<Pair<String, Map<String, String>>>()
    private var backend: HttpServer? = null

    /**
     * setup takes the screen through create, start and resume. Tests that drive pause, resume or
     * destroy keep this controller, and the others take the activity from open.
     */
    private fun controller(): ActivityController<DetailActivity> {
        val intent = Intent(app, DetailActivity::class.java)
            .putExtra("VideoName", "Morning song")
            .putExtra("VideoLink", "http://127.0.0.1/video.mp4")
            .putExtra("view", "12 views")
            .putExtra("download", "3 downloads")
            .putExtra("videoId", "42")
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup()
    }

    private fun open() = controller().get()

    // A backend of the test's own, on the port of the configured base URL.
    private fun listen() {
        // URI.port is the port written in base_url, so that URL must name a port for this bind to
        // catch Volley's calls.
        backend = HttpServer.create(InetSocketAddress("127.0.0.1", URI(AppConfig.baseUrl()).port), 0).apply {
            createContext("/") { exchange ->
                val form = String(exchange.requestBody.readBytes()).split("&").filter { it.isNotEmpty() }.associate {
                    // Splits each pair on its first = only and URL-decodes both sides, so
                    // Not+a+status comes back as Not a status.
                    val (name, value) = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
                    name to value
                }
                // The handler runs on the server's thread, hence the blocking queue that the test
                // thread polls with a timeout.
                posts.add("${exchange.requestMethod} ${exchange.requestURI.path}" to form)
                // 2 is the byte length of {}, an empty object that MapPostRequest parses, so
                // Volley takes the success path.
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.write("{}".toByteArray())
                exchange.close()
            }
            start()
        }
    }

    @After
    fun stopBackend() {
        // stop(0) frees the port at once for the next test's listen; the safe call covers tests
        // that never listened.
        backend?.stop(0)
    }

    private fun goOffline() {
        // With no active network info, AppConfig.isConnected returns false, which the screen
        // treats as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    private fun nextPost() = posts.poll(5, SECONDS)

    // Runs the main looper, where Volley hands its answers, until the condition holds (5 s at most).
    private fun waitUntil(condition: () -> Boolean) {
        // Each round idles the main looper first, and the sleep gives Volley's network thread time
        // between rounds.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }

    private fun DetailActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun prepared(activity: DetailActivity) = activity.findViewById<VideoView>(R.id.VideoView).also {
        // Firing the prepared listener that the screen registered makes it act as if the video
        // were ready; its MediaPlayer argument is null.
        shadowOf(it).onPreparedListener.onPrepared(null)
    }

    /**
     * Changes only what permission checks report; a request already started still waits for
     * answerPermissions.
     */
    private fun grantPermissions() = shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, ACCESS_NETWORK_STATE)

    // The system's answer to the permission request; the screen reads the grants itself.
    private fun answerPermissions(activity: DetailActivity) =
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)

    /**
     * The DownloadManager shadow only records enqueued requests and fetches nothing, so no file
     * exists unless a test writes one.
     */
    private fun downloads() = shadowOf(app.getSystemService(DownloadManager::class.java))

    private fun completeDownload() {
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // next assertion.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensWithTheExtrasAndPlaysOncePrepared() {
        val activity = open()
        assertEquals("Morning song", activity.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("12 views", activity.findViewById<TextView>(R.id.txtView).text.toString())
        assertEquals("3 downloads", activity.findViewById<TextView>(R.id.txtDownloads).text.toString())
        val player = prepared(activity)
        assertEquals("http://127.0.0.1/video.mp4", shadowOf(player).videoURIString)
        assertTrue(player.isPlaying)
    }

    @Test
    fun bannerFallsBackToAdMobOnlineAndIsLeftAloneOffline() {
        val banner = open().findViewById<ViewGroup>(R.id.layoutAdv)
        assertEquals(1, banner.childCount)
        assertTrue(banner.getChildAt(0) is com.google.android.gms.ads.AdView)
        goOffline()
        assertEquals(0, open().findViewById<ViewGroup>(R.id.layoutAdv).childCount)
    }

    @Test
    fun downloadAsksForPermissionsUntilGrantedOrDeniedForGoodThenStartsWithoutCounting() {
        val activity = open()
        activity.click(R.id.imgDownload)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(111, asked.requestCode)
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, ACCESS_NETWORK_STATE), asked.requestedPermissions.toList())
        answerPermissions(activity)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true)
        activity.click(R.id.imgDownload)
        val again = shadowOf(activity).lastRequestedPermission
        answerPermissions(activity)
        assertNotSame(again, shadowOf(activity).lastRequestedPermission)
        assertEquals(0, downloads().requestCount)
        grantPermissions()
        answerPermissions(activity)
        assertEquals(1, downloads().requestCount)
        assertEquals(1, AppConfig.downloadCount())
    }

    @Test
    fun everyThirdDownloadClickTakesTheAdPathAndEveryClickIsLogged() {
        listen()
        grantPermissions()
        val activity = open()
        // Drains the view log posted on opening so that the loop reads download logs only.
        nextPost()
        // From the default of 1, each click adds one and 3 wraps to 1, giving 2, 3, then 1. No ad
        // is ever delivered, so every click still enqueues a download, hence three requests.
        for (count in listOf(2, 3, 1)) {
            activity.click(R.id.imgDownload)
            assertEquals(count, AppConfig.downloadCount())
            assertEquals("download", nextPost()!!.second["action_status"])
        }
        assertEquals(3, downloads().requestCount)
        val request = shadowOf(downloads().getRequest(2))
        assertEquals("http://127.0.0.1/video.mp4", request.uri.toString())
        assertEquals("Morning song", request.title)
        assertEquals("Morning song", request.description)
        assertTrue(activity.downloadedFileName!!.matches(Regex("[0-9]+\\.mp4")))
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "StatusVideos/" + activity.downloadedFileName), File(request.destination.path!!))
        assertEquals(NETWORK_WIFI or NETWORK_MOBILE, request.allowedNetworkTypes)
        assertFalse(request.allowedOverRoaming)
        assertEquals(VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
    }

    @Test
    fun downloadCompleteToastsOrSharesTheFileWithWhatsAppUntilTheScreenIsGone() {
        // A screen that was created and destroyed first shows no toast on completion, so its
        // receiver is gone once it is destroyed.
        controller().destroy()
        completeDownload()
        assertNull(ShadowToast.getLatestToast())
        val activity = open()
        completeDownload()
        assertEquals("Download Completed.", ShadowToast.getTextOfLatestToast())
        grantPermissions()
        activity.click(R.id.imgDownload)
        // The download was only recorded and its file is absent, so no share starts.
        completeDownload()
        assertNull(shadowOf(app).nextStartedActivity)

        // External storage plus Download is the public Downloads directory that the request
        // targeted, so this creates the downloaded file.
        File(Environment.getExternalStorageDirectory(), "Download/StatusVideos/" + activity.downloadedFileName).writeText("video")
        completeDownload()
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("com.whatsapp", share.`package`)
        assertEquals("video/mp4", share.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The stream is a FileProvider content URI on the app's authority, which WhatsApp can read
        // through the grant flag.
        assertEquals(Uri.parse("content://" + activity.getString(R.string.file_provider_authority) + "/downloads/StatusVideos/"
            + activity.downloadedFileName), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // checkActivities(true) makes starting an activity that nothing resolves throw.
        // com.whatsapp isn't installed here, so the screen's toast shows that it caught the
        // failure.
        shadowOf(app).checkActivities(true)
        completeDownload()
        assertEquals("Whatsapp have not been installed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuButtonTogglesTheMenuAndPlayerAndATapAboveHidesIt() {
        val activity = open()
        val player = prepared(activity)
        val menu = activity.findViewById<View>(R.id.layoutMenu)
        activity.click(R.id.btnMenu)
        assertEquals(View.VISIBLE, menu.visibility)
        assertFalse(player.isPlaying)
        activity.click(R.id.btnMenu)
        assertEquals(View.GONE, menu.visibility)
        assertTrue(player.isPlaying)
        activity.click(R.id.btnMenu)
        activity.click(R.id.layoutUpper)
        assertEquals(View.GONE, menu.visibility)
        assertTrue(player.isPlaying)
    }

    @Test
    fun leavingPausesThePlayingVideoAndComingBackPlaysIt() {
        val screen = controller()
        val player = prepared(screen.get())
        screen.pause()
        assertFalse(player.isPlaying)
        screen.resume()
        assertTrue(player.isPlaying)
    }

    @Test
    fun backButtonAndBackKeyCloseTheScreen() {
        val activity = open()
        activity.click(R.id.btnBack)
        assertTrue(activity.isFinishing)
        val other = open()
        // Android handles back on key up after a tracked key down, so both events are sent.
        other.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        other.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(other.isFinishing)
    }

    @Test
    fun privacyOpensThePolicy() {
        val activity = open()
        activity.click(R.id.btnPrivacy)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)
        // Building from the started intent runs PrivacyPolicyActivity.onCreate. The content view's
        // first child is its ScrollView, which holds the TextView.
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        val scroll = policy.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(policy.getString(R.string.privacy_policy), (scroll.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun rateOpensTheStorePage() {
        val activity = open()
        activity.click(R.id.btnRateus)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.elrinix.krishnastatus", intent.dataString)
    }

    @Test
    fun logsTheViewOnOpenOnlineOnly() {
        listen()
        open()
        assertEquals("POST /api/log_action" to mapOf("action_status" to "view", "video_id" to "42",
            "secure_token_key" to AppConfig.secureTokenKey()), nextPost())
        goOffline()
        open()
        assertNull(posts.poll(500, MILLISECONDS))
    }

    @Test
    fun reportNeedsADescriptionThenPostsAndClosesOnTheAnswer() {
        listen()
        val activity = open()
        nextPost()
        activity.click(R.id.btnReport)
        val popup = activity.reportPopup!!.contentView
        popup.findViewById<View>(R.id.rButton2).performClick()
        popup.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(activity.getString(R.string.enter_desc), ShadowToast.getTextOfLatestToast())
        assertNull(posts.poll(300, MILLISECONDS))

        popup.findViewById<EditText>(R.id.txtDesc).setText("Not a status")
        popup.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(activity.progressDialog!!.isShowing)
        assertEquals("POST /api/report_video" to mapOf("video_id" to "42", "video_report" to "Sexual",
            "report_description" to "Not a status", "video_report_cat" to AppConfig.videoReportCat(),
            "secure_token_key" to AppConfig.secureTokenKey()), nextPost())
        waitUntil { !activity.reportPopup!!.isShowing }
        assertFalse(activity.progressDialog!!.isShowing)
    }

    @Test
    fun reportClosesOnAnErrorAndOnCancel() {
        val activity = open()
        activity.click(R.id.btnReport)
        activity.reportPopup!!.contentView.findViewById<EditText>(R.id.txtDesc).setText("Spam")
        activity.reportPopup!!.contentView.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil { !activity.reportPopup!!.isShowing }
        assertFalse(activity.progressDialog!!.isShowing)

        activity.click(R.id.btnReport)
        assertTrue(activity.reportPopup!!.isShowing)
        activity.reportPopup!!.contentView.findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(activity.reportPopup!!.isShowing)
    }
}
