/*
 * Shares an exported zip file through the Android share sheet. The file becomes a content URI via
 * FileProvider, and the receiving app is granted read access to it.
 */
package ai.ralvolia.feature.recordings.list

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

internal object RecordingExportSharing {
    private const val ZipType = "application/zip"

    /**
     * getUriForFile fails unless a provider with this authority covers the file's directory.
     */
    fun authority(context: Context): String =
        "${context.packageName}.recordings.fileprovider"

    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, authority(context), file)

    fun share(context: Context, file: File, chooserTitle: String) {
        val uri = uriFor(context, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = ZipType
            putExtra(Intent.EXTRA_STREAM, uri)
            // The URI is also set as ClipData so the read grant flag reaches it through the
            // chooser.
            clipData = ClipData.newRawUri(null, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, chooserTitle)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
