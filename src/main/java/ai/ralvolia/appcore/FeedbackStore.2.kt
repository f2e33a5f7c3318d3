package ai.ralvolia.appcore

import ai.ralvolia.database.FeedbackQueueItem
import ai.ralvolia.database.FeedbackQueueStore
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.FeedbackDiagnostics
import ai.ralvolia.network.FeedbackMetadata
import ai.ralvolia.network.FeedbackReport
import java.time.ZoneId
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class FeedbackStore(
    private val api: ApiClient,
    private val queue: FeedbackQueueStore,
    private val platform: FeedbackPlatform,
    private val isOnline: () -> Boolean,
    private val submissionEnabled: Boolean,
    private val zone: () -> ZoneId,
) {
    private val _activeUserId = MutableStateFlow<String?>(null)
    private var lifecycleId = UUID.randomUUID()
    private val receipts = mutableMapOf<String, FeedbackReport>()
    private val confirmationDigests = mutableMapOf<String, ByteArray>()

    fun makeDiagnostics(page: String): FeedbackDiagnostics =
        FeedbackDiagnostics(
            platform.appVersion,
            platform.build,
            platform.osVersion,
            platform.deviceModel,
            zone().id,
            page,
            if (isOnline()) "online" else "offline",
            api.diagnostics.snapshot(),
        ).sanitized()

    /**
     * Stores one report in the local queue, then tries to send the pending reports.
     * Account, description and screenshot checks fail before local storage is touched.
     */
    suspend fun submit(
        description: String,
        screenshotData: ByteArray?,
        diagnostics: FeedbackDiagnostics?,
        shareAccountInfo: Boolean,
        clientReportId: UUID = UUID.randomUUID(),
    ): FeedbackSubmissionResult {
        val ownerID = _activeUserId.value ?: throw FeedbackStoreError(
            FeedbackStoreError.Kind.INACTIVE_ACCOUNT,
        )
        if (!submissionEnabled) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.LOCAL_STORAGE_UNAVAILABLE)
        }
        // Captured before any suspension so the end check can tell whether the lifecycle was reset
        // during the send.
        val locallyInvalidated = lifecycleId
        val cleanDescription = description.trim()
        if (cleanDescription.isEmpty() ||
            cleanDescription.codePointCount(0, cleanDescription.length) > 4_000
        ) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.INVALID_DESCRIPTION)
        }
        if (screenshotData != null && (
                screenshotData.isEmpty() ||
                    screenshotData.size > 5 * 1_024 * 1_024
                )
        ) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.SCREENSHOT_TOO_LARGE)
        }

        val reportID = clientReportId.toString().lowercase(Locale.ROOT)
        val confirmation = confirmationDigest(
            cleanDescription,
            screenshotData,
            diagnostics,
            shareAccountInfo,
        )
        // A report already sent under this id is answered from memory only if the confirmation
        // digest matches; a different payload, or no recorded digest, is a conflict.
        receipts[reportID]?.let { receipt ->
            val digest = confirmationDigests[reportID]
            if (digest == null || !digest.contentEquals(confirmation)) {
                throw FeedbackStoreError(FeedbackStoreError.Kind.PAYLOAD_CONFLICT)
            }
            return FeedbackSubmissionResult.Sent(receipt)
        }
        if (!platform.isStorageAvailable()) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.LOCAL_STORAGE_UNAVAILABLE)
        }

        try {
            // A resubmission with the same id reuses the queued entry instead of writing a second
            // payload file.
            val existing = queue.all(ownerID).firstOrNull { it.clientReportId == reportID }
            if (existing == null) {
                val submittedAt = timestamp()
                val metadata = FeedbackMetadata(
                    reportID,
                    cleanDescription,
                    submittedAt,
                    shareAccountInfo,
                    diagnostics,
                )
                val payload = Payload(
                    ownerID,
                    metadata,
                    screenshotData?.let { Base64.getEncoder().encodeToString(it) },
                )
                val payloadFile = UUID.randomUUID().toString().uppercase(Locale.ROOT) + ".feedback"
                val item = FeedbackQueueItem(
                    userId = ownerID,
                    clientReportId = reportID,
                    payloadFile = payloadFile,
                    createdAt = submittedAt,
                )
                // The file is written before the queue row, so a saved row always has its payload;
                // a failed save removes the file.
                writePayload(payload, item)
                try {
                    queue.save(item)
                } catch (error: Exception) {
                    // Best effort cleanup; the original save error is the one reported.
                    runCatching { removePayload(item) }
                    throw error
                }
            } else {
                val payload = readPayload(existing)
                val samePayload = payload.ownerID == ownerID &&
                    payload.metadata.description == cleanDescription &&
                    payload.metadata.diagnostics == diagnostics?.sanitized() &&
                    payload.metadata.shareAccountInfo == shareAccountInfo &&
                    sameBytes(payload.screenshotBytes(), screenshotData)
                if (!samePayload) {
                    throw FeedbackStoreError(FeedbackStoreError.Kind.PAYLOAD_CONFLICT)
                }
            }
        } catch (error: CancellationException) {
            // Cancellation must propagate, not turn into a storage error.
            throw error
        } catch (error: FeedbackStoreError) {
            throw error
        } catch (_: Exception) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.LOCAL_STORAGE_UNAVAILABLE)
        }
        // Recorded only after the payload is stored or matched, so a failed write leaves no digest
        // behind.
        confirmationDigests[reportID] = confirmation
        reloadPending()
        retryPending(false)
        // A suspending send may have switched the account or reset the lifecycle meanwhile, so the
        // report stays queued but the caller gets ACCOUNT_CHANGED.
        if (_activeUserId.value != ownerID || lifecycleId != locallyInvalidated) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.ACCOUNT_CHANGED)
        }
        // Sent only when the retry produced a receipt; otherwise the report waits in the queue.
        return receipts[reportID]?.let { FeedbackSubmissionResult.Sent(it) }
            ?: FeedbackSubmissionResult.Queued(reportID)
    }

}
