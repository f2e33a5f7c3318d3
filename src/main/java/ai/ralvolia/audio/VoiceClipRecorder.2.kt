package ai.ralvolia.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build

/**
 * Constructs a [MediaRecorder]: with a [Context] on API 31+, where that constructor exists, and with
 * the bare constructor below API 31.
 */
private fun newMediaRecorder(context: Context): MediaRecorder {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return MediaRecorder(context)
    // The bare constructor is deprecated from API 31 but is the only one available below it.
    @Suppress("DEPRECATION")
    return MediaRecorder()
}
