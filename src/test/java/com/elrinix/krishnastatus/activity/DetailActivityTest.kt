package com.elrinix.krishnastatus.activity

import android.content.Intent
import android.widget.TextView

import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.elrinix.krishnastatus.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {

    private fun open(): DetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java)
            .putExtra("VideoName", "Morning song")
            .putExtra("VideoLink", "http://127.0.0.1/video.mp4")
            .putExtra("view", "12 views")
            .putExtra("download", "3 downloads")
            .putExtra("videoId", "42")
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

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
}
