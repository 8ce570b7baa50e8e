// Stand-in for ExoMedia's VideoView: the version the screen was written for is not served.
// Playback is handed to android.widget.VideoView, whose start, pause and isPlaying the screen calls.
package com.devbrackets.android.exomedia.ui.widget

import android.content.Context
import android.util.AttributeSet

class VideoView(context: Context, attrs: AttributeSet?) : android.widget.VideoView(context, attrs)
