package ai.ralvolia.feature.feedback

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Screenshots of the app's own window, and decoding of screenshot bytes. */
internal object FeedbackImages {
    /** Copies the activity's window; [onCaptured] runs on the main thread once the copy succeeds. */
    fun captureWindow(activity: Activity, onCaptured: (Bitmap) -> Unit) {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, { result ->
            if (result == PixelCopy.SUCCESS) onCaptured(bitmap)
        }, Handler(Looper.getMainLooper()))
    }

    /** A captured window becomes an attachable JPEG off the main thread. */
    suspend fun normalizeInBackground(bitmap: Bitmap): ImageResult = withContext(Dispatchers.Default) {
        FeedbackImageProcessor.prepare(bitmap, FeedbackImageProcessor.Mode.ATTACHMENT)
    }

    /** Null when the bytes are no image. */
    fun decode(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
