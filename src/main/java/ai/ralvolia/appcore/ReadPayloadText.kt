/*
 * Reads a stored payload file as UTF-8 text on the IO dispatcher, rejecting missing and oversized
 * files.
 */
package ai.ralvolia.appcore

import java.io.File
import java.io.FileNotFoundException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readPayloadText(file: File): String =
    withContext(Dispatchers.IO) {
        // Directories and other non-regular paths are treated the same as missing files.
        if (!file.isFile) throw FileNotFoundException(file.name)
        // Payloads larger than 8 MiB are rejected.
        if (file.length() > 8_388_608L) {
            // Oversized files are reported as unavailable local storage rather than as an I/O
            // error.
            throw FeedbackStoreError(FeedbackStoreError.Kind.LOCAL_STORAGE_UNAVAILABLE)
        }
        file.readText(Charsets.UTF_8)
    }
