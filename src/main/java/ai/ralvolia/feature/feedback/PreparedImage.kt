/*
 * Holds a bitmap and a JPEG byte array together as one value.
 */
package ai.ralvolia.feature.feedback

import android.graphics.Bitmap

internal class PreparedImage(val bitmap: Bitmap, val jpeg: ByteArray)
