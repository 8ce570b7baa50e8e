package com.elrinix.krishnastatus

import android.content.Intent
import android.widget.TextView

import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.elrinix.krishnastatus.activity.DetailActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start, not a test (a plain `mvn test` leaves it out): opens the screen under Robolectric
// with the five extras taken from -D properties, and prints what it shows. See README.md.
@RunWith(RobolectricTestRunner::class)
class DetailScreenStart {

    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
        val defaults = mapOf("VideoName" to "Sample video", "VideoLink" to "http://127.0.0.1:18080/sample.mp4",
            "view" to "10 views", "download" to "2 downloads", "videoId" to "1")
        // A -D property of the same name overrides each default, e.g. -DvideoId=7.
        for ((name, value) in defaults) intent.putExtra(name, System.getProperty(name, value))
        // setup takes the screen through create, start and resume, as on a device.
        val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        println("name: " + activity.findViewById<TextView>(R.id.txtName).text)
        println("views: " + activity.findViewById<TextView>(R.id.txtView).text)
        println("downloads: " + activity.findViewById<TextView>(R.id.txtDownloads).text)
        // The shadow gives the URI handed to the player.
        println("video: " + shadowOf(activity.findViewById<VideoView>(R.id.VideoView)).videoURIString)
        // Gives the view log, sent on Volley's own threads, time to reach the backend.
        Thread.sleep(1500)
    }
}
