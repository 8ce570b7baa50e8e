package com.elrinix.krishnastatus.activity

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.elrinix.krishnastatus.R
import com.elrinix.krishnastatus.utilsfile.AppConfig
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private val app = RuntimeEnvironment.getApplication()
    // The form POSTs the backend got, as "METHOD path" to the form's fields.
    private val posts = LinkedBlockingQueue<Pair<String, Map<String, String>>>()
    private var backend: HttpServer? = null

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
        backend = HttpServer.create(InetSocketAddress("127.0.0.1", URI(AppConfig.baseUrl()).port), 0).apply {
            createContext("/") { exchange ->
                val form = String(exchange.requestBody.readBytes()).split("&").filter { it.isNotEmpty() }.associate {
                    val (name, value) = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
                    name to value
                }
                posts.add("${exchange.requestMethod} ${exchange.requestURI.path}" to form)
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.write("{}".toByteArray())
                exchange.close()
            }
            start()
        }
    }

    @After
    fun stopBackend() {
        backend?.stop(0)
    }

    private fun goOffline() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    private fun nextPost() = posts.poll(5, SECONDS)

    // Runs the main looper, where Volley hands its answers, until the condition holds.
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in 5 s")
    }

    private fun DetailActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun opensWithTheExtrasAndPlaysOncePrepared() {
        val activity = open()
        assertEquals("Morning song", activity.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("12 views", activity.findViewById<TextView>(R.id.txtView).text.toString())
        assertEquals("3 downloads", activity.findViewById<TextView>(R.id.txtDownloads).text.toString())
        val player = activity.findViewById<VideoView>(R.id.VideoView)
        assertEquals("http://127.0.0.1/video.mp4", shadowOf(player).videoURIString)
        shadowOf(player).onPreparedListener.onPrepared(null)
        assertTrue(player.isPlaying)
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
