/*
 * Writes screenshot JPEGs under the cache folder and offers them to other apps through an
 * ACTION_SEND chooser with a FileProvider content URI. A file stays on disk until [remove] or
 * [removeLeftovers] deletes it.
 */
package ai.ralvolia.feature.feedback

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/**
 * Screenshot files shared through the FileProvider whose paths are R.xml.feedback_file_paths
 * (the cache folder "feedback/").
 */
internal object FeedbackSharing {
    private fun directory(context: Context): File = File(context.cacheDir, "feedback")

    fun authority(context: Context): String = "${context.packageName}.feedback.fileprovider"

    /** Null when the file can't be written. */
    fun write(context: Context, jpeg: ByteArray): File? = runCatching {
        val directory = directory(context).apply { mkdirs() }
        // A random UUID name keeps each write from overwriting an earlier file that may still be
        // shared.
        File(directory, "screenshot-${UUID.randomUUID()}.jpg").apply { writeBytes(jpeg) }
    }.getOrNull()

    fun share(context: Context, file: File, message: String, chooserTitle: String) {
        val uri = FileProvider.getUriForFile(context, authority(context), file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, message)
            // The URI is also set as clip data so the read grant reaches the app picked in the
            // chooser.
            clipData = ClipData.newRawUri(null, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, chooserTitle)
        // Starting an activity from a context that is not an Activity needs a new task.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    fun remove(file: File?) {
        // A null file or a failed delete is ignored.
        file?.delete()
    }

    /** Share files left by an earlier run. */
    fun removeLeftovers(context: Context) {
        // listFiles is null when the folder doesn't exist, and then nothing is deleted.
        directory(context).listFiles()?.forEach { it.delete() }
    }
}
