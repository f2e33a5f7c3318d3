package ai.ralvolia.appcore

import ai.ralvolia.database.FeedbackQueueItem
import ai.ralvolia.database.FeedbackQueueStore
import ai.ralvolia.network.apiJson
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Clock
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

internal class FeedbackStore(
    private val queue: FeedbackQueueStore,
    private val directory: File,
    private val scope: CoroutineScope,
    private val platform: FeedbackPlatform,
    private val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
) {
    private val _activeUserId = MutableStateFlow<String?>(null)
    private val _lastError = MutableStateFlow<FeedbackStoreMessage?>(null)

    private var lifecycleId: UUID? = null

    // ── Shared ────────────────────────────────────────────────────────────────
    internal fun isCurrent(owner: String, lifecycle: UUID): Boolean =
        _activeUserId.value == owner && lifecycleId == lifecycle

    // Only plain "*.feedback" names inside the payload directory are accepted.
    private fun payloadFile(item: FeedbackQueueItem): File {
        val name = item.payloadFilename
        // Comparing with File(name).name rejects any name carrying a path part, and the
        // leading-dot check rejects hidden names, so the file always sits directly in the payload
        // directory.
        val valid = name == File(name).name && name.endsWith(".feedback") &&
            !name.contains('/') && !name.contains('\\') && !name.startsWith(".")
        if (!valid) throw FeedbackStoreError(FeedbackStoreError.Kind.LOCAL_STORAGE_UNAVAILABLE)
        return File(directory, name)
    }

    // Writes to a temporary file first and renames it into place.
    private suspend fun writePayload(payload: Payload, item: FeedbackQueueItem) {
        val file = payloadFile(item)
        val bytes = apiJson.encodeToString(Payload.serializer(), payload).toByteArray()
        withContext(ioDispatcher) {
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("No payload directory")
            // The ".tmp" suffix matches what orphan cleanup deletes, so a temporary left behind by
            // an interrupted write is removed later.
            val temporary = File(directory, file.name + ".tmp")
            temporary.writeBytes(bytes)
            // The payload name only ever points at a fully written file, because a failed rename
            // discards the temporary.
            if (!temporary.renameTo(file)) {
                temporary.delete()
                throw IOException("Could not save payload")
            }
        }
    }

    private suspend fun readPayload(item: FeedbackQueueItem): Payload {
        val file = payloadFile(item)
        val raw = withContext(ioDispatcher) {
            if (!file.isFile) throw FileNotFoundException()
            file.readText()
        }
        return apiJson.decodeFromString(Payload.serializer(), raw)
    }

    private suspend fun removePayload(item: FeedbackQueueItem) {
        val file = payloadFile(item)
        withContext(ioDispatcher) { if (file.exists()) file.delete() }
    }

    // Deletes payload files (and leftover temporaries) that no queue entry refers to.
    private suspend fun cleanupOrphanedPayloads() {
        if (!platform.isStorageAvailable()) return
        // If the queue can't be read, nothing is deleted. An empty referenced set would otherwise
        // remove every payload.
        val referenced = runCatching { queue.allFilenames() }.getOrElse { return }.toSet()
        withContext(ioDispatcher) {
            directory.listFiles()?.forEach { file ->
                if ((file.name.endsWith(".feedback") || file.name.endsWith(".feedback.tmp")) &&
                    file.name !in referenced
                ) file.delete()
            }
        }
    }

    private suspend fun finishPendingDeletions() {
        if (!platform.isStorageAvailable()) return
        val items = runCatching { queue.pendingDeletion() }.getOrElse { return }
        for (item in items) {
            try {
                // The file goes first, so if removing the row fails it stays pending and is
                // retried on the next pass.
                removePayload(item)
                queue.delete(item.ownerId, item.clientReportId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // One failed item doesn't stop the rest from being processed.
                _lastError.value = FeedbackStoreMessage.LOCAL_STORAGE_UNAVAILABLE
            }
        }
    }

    /**
     * For example, 1500 ms gives 1.5.
     */
    private fun nowSeconds(): Double = clock.millis() / 1000.0
    private fun timestamp(): String = DateTimeFormatter.ISO_INSTANT.format(clock.instant().truncatedTo(ChronoUnit.SECONDS))
}
