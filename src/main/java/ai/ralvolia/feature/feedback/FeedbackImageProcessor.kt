package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.FeedbackStore
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max

/** Reads a picked image and turns it into a JPEG the composer can attach or share. */
internal object FeedbackImageProcessor {
    /** ATTACHMENT goes to the backend, so its JPEG must fit the store's screenshot limit. */
    enum class Mode { ATTACHMENT, DISPLAY }

    /** Sources above 20 MB are refused before decoding. */
    private const val MAX_SOURCE_BYTES = 20 * 1024 * 1024
    private const val MAX_EDGE = 2048

    fun loadAndProcess(context: Context, uri: Uri, mode: Mode): ImageResult {
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return ImageResult.Unreadable
        if (bytes.size > MAX_SOURCE_BYTES) return ImageResult.SourceTooLarge
        val bitmap = FeedbackImages.decode(bytes) ?: return ImageResult.Unreadable
        return prepare(bitmap, mode)
    }

    fun prepare(source: Bitmap, mode: Mode): ImageResult {
        // The longest edge is scaled down to MAX_EDGE; smaller images keep their size.
        val scale = MAX_EDGE.toFloat() / max(source.width, source.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(source, (source.width * scale).toInt(), (source.height * scale).toInt(), true)
        } else {
            source
        }
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        if (mode == Mode.ATTACHMENT && jpeg.size > FeedbackStore.MAX_SCREENSHOT_BYTES) return ImageResult.EncodedTooLarge
        return ImageResult.Ready(PreparedImage(bitmap, jpeg))
    }
}
