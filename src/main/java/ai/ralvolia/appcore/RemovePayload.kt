/*
 * Deletes a payload file on the IO dispatcher; a file that is already absent counts as success,
 * while a failed delete throws.
 */
package ai.ralvolia.appcore

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removePayload(file: File) {
    withContext(Dispatchers.IO) {
        if (file.exists() && !file.delete()) {
            throw IOException("Could not remove payload")
        }
    }
}
