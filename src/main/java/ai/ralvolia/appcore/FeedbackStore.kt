/*
 * Keeps a per-account feedback store that checks each report, writes it as a JSON payload file
 * with a queue row, and sends it to the server in a drain pass that retries with backoff. Server
 * lists and details are cached in state flows. Every public entry point captures the active user
 * and a lifecycle UUID, then calls isCurrent after each suspension so results for an earlier
 * account are dropped. activate must run before submit or a drain does anything, and deactivate
 * replaces the lifecycle and clears every cache. Receipts and content digests let a repeated
 * submit with the same client ID return the earlier result or fail with a conflict.
 */
package ai.ralvolia.appcore

import ai.ralvolia.database.FeedbackQueueItem
import ai.ralvolia.database.FeedbackQueueStore
import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.FeedbackApi
import ai.ralvolia.network.FeedbackDiagnostics
import ai.ralvolia.network.FeedbackListResponse
import ai.ralvolia.network.FeedbackMetadata
import ai.ralvolia.network.FeedbackReport
import ai.ralvolia.network.FeedbackResponse
import ai.ralvolia.network.apiJson
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.time.Clock
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Connectivity, retry policy, submission switch, clock, time zone and IO dispatcher are injected,
 * so the same class can run with fixed values. Queue rows hold delivery state, and files in
 * directory hold the report bodies.
 */
class FeedbackStore internal constructor(
    private val api: ApiClient,
    private val queue: FeedbackQueueStore,
    private val directory: File,
    private val scope: CoroutineScope,
    private val platform: FeedbackPlatform,
    private val isOnline: () -> Boolean = { true },
    private val automaticallyRetries: Boolean = true,
    private val submissionEnabled: Boolean = true,
    private val clock: Clock = Clock.systemUTC(),
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    companion object {
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes, checked against the raw screenshot before Base64
         * encoding.
         */
        const val MAX_SCREENSHOT_BYTES = 5 * 1024 * 1024
        /**
         * Counted in Unicode code points, not UTF-16 chars, so a character outside the Basic
         * Multilingual Plane counts once.
         */
        const val MAX_DESCRIPTION_SCALARS = 4000
        private const val PAYLOAD_EXTENSION = ".feedback"
        private const val MAX_PAYLOAD_FILE_BYTES = 8L * 1024 * 1024

        private fun sameBytes(a: ByteArray?, b: ByteArray?): Boolean = a contentEquals b

        // SHA-256 over the canonical (key-sorted) metadata JSON followed by the screenshot bytes.
        private fun confirmationDigest(
            description: String,
            screenshot: ByteArray?,
            diagnostics: FeedbackDiagnostics?,
            shareAccountInfo: Boolean,
        ): ByteArray {
            // The report ID and timestamp get the same constant for every call, so the digest
            // depends only on description, diagnostics, share flag and screenshot. Two submits of
            // identical content under one ID therefore match even when made at different times.
            val metadata = FeedbackMetadata("", description, "", shareAccountInfo, diagnostics)
            // Sorting the keys makes the encoded text independent of the order in which the
            // serializer emits fields.
            val canonical = sorted(apiJson.encodeToJsonElement(FeedbackMetadata.serializer(), metadata)).toString()
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(canonical.toByteArray(Charsets.UTF_8))
            digest.update(screenshot ?: ByteArray(0))
            return digest.digest()
        }

        // Recursively orders object keys so the encoding is stable.
        private fun sorted(value: JsonElement): JsonElement = when (value) {
            is JsonObject -> JsonObject(value.entries.sortedBy { it.key }.associate { it.key to sorted(it.value) })
            is JsonArray -> JsonArray(value.map { sorted(it) })
            else -> value
        }

        private fun isTerminal(error: Exception): Boolean {
            val statusCode = (error as? ApiError)?.statusCode
            if (statusCode != null) {
                // 404 or 422 is terminal, while 401, 408, 429 and any 5xx stay retryable. An error
                // with no status code is terminal only when it is a FeedbackStoreError, so IO and
                // decoding failures keep being retried.
                return statusCode in 400..499 && statusCode !in setOf(401, 408, 429)
            }
            return error is FeedbackStoreError
        }

        /**
         * Unauthorized is tested first, ahead of the terminal check, so it always maps to sign-in
         * and never to a rejection.
         */
        private fun safeError(error: Exception): FeedbackStoreMessage = when {
            (error as? ApiError)?.isUnauthorized == true -> FeedbackStoreMessage.SIGN_IN_AGAIN
            isTerminal(error) -> FeedbackStoreMessage.SERVER_REJECTED
            else -> FeedbackStoreMessage.SAVED_WILL_RETRY
        }
    }

    private val _activeUserId = MutableStateFlow<String?>(null)
    val activeUserId: StateFlow<String?> = _activeUserId.asStateFlow()
    private val _reports = MutableStateFlow<List<FeedbackReport>>(emptyList())
    val reports: StateFlow<List<FeedbackReport>> = _reports.asStateFlow()
    private val _pending = MutableStateFlow<List<PendingFeedback>>(emptyList())
    val pending: StateFlow<List<PendingFeedback>> = _pending.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    private val _lastError = MutableStateFlow<FeedbackStoreMessage?>(null)
    val lastError: StateFlow<FeedbackStoreMessage?> = _lastError.asStateFlow()

    // Generation token, replaced by every deactivate. Async work captures it before suspending and
    // drops its result when isCurrent no longer matches.
    private var lifecycleId = UUID.randomUUID()
    // Server offset for the next loadMore page, reset by refresh and deactivate.
    private var nextOffset = 0
    // Server reports confirmed for this session, keyed by lowercase client report ID. submit uses
    // them to answer a repeated ID without storing it again.
    private val receipts = linkedMapOf<String, FeedbackReport>()
    // Content digests per client report ID, compared when a known ID is submitted again.
    private val confirmationDigests = linkedMapOf<String, ByteArray>()
    // The drain that is running now. retryPending joins it instead of starting a second one.
    private var retryJob: Job? = null
    // Timer job for the next automatic retry, cancelled whenever a new one is scheduled or the
    // account changes.
    private var scheduledRetry: Job? = null

    // An empty ID acts as sign-out. Activating the same user again keeps the cached lists, and a
    // different user resets everything first.
    suspend fun activate(userId: String) {
        if (userId.isEmpty()) {
            deactivate()
            return
        }
        if (_activeUserId.value != userId) deactivate()
        _activeUserId.value = userId
        val lifecycle = lifecycleId
        // Deletions left over from an interrupted deleteAllLocalData finish before the queue is
        // read, so those rows never reappear as pending.
        finishPendingDeletions()
        // Items left in "sending" by an interrupted run go back into the queue.
        runCatching {
            // One item that fails to save does not stop the others from being reset. A queue that
            // cannot be read is ignored here.
            queue.all(userId).filter { it.state == "sending" }.forEach { item ->
                runCatching {
                    queue.save(
                        item.copy(
                            state = "queued",
                            errorCode = "retry",
                        )
                    )
                }
            }
        }
        // Another activate or deactivate may have run during the suspensions above, and in that
        // case the rest belongs to the newer session.
        if (!isCurrent(userId, lifecycle)) return
        reloadPending()
        cleanupOrphanedPayloads()
        // Launched in the store's scope so activate returns without waiting for the network.
        if (automaticallyRetries) scope.launch { retryPending(force = false) }
    }

    fun deactivate() {
        retryJob?.cancel()
        retryJob = null
        scheduledRetry?.cancel()
        scheduledRetry = null
        // A fresh UUID makes every in-flight refresh, drain or submit fail its isCurrent check,
        // even if the same user is activated again at once.
        lifecycleId = UUID.randomUUID()
        _activeUserId.value = null
        _reports.value = emptyList()
        _pending.value = emptyList()
        receipts.clear()
        confirmationDigests.clear()
        _isLoading.value = false
        _hasMore.value = false
        nextOffset = 0
        _lastError.value = null
    }

    // Marking every row "deleting" first means a crash part-way through leaves rows that a later
    // finishPendingDeletions completes. Drain, reloadPending and reconcileReceipt skip those rows
    // in the meantime.
    suspend fun deleteAllLocalData(ownerId: String) {
        if (_activeUserId.value == ownerId) deactivate()
        try {
            queue.all(ownerId).forEach { item ->
                queue.save(item.copy(state = "deleting"))
            }
            finishPendingDeletions()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            _lastError.value = FeedbackStoreMessage.LOCAL_STORAGE_UNAVAILABLE
        }
    }



    // Network state is sampled at call time, so the diagnostics record whether the device was
    // online when the report was composed.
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
        // Checks run in a fixed order: account, switch, description, screenshot, then storage. An
        // empty or oversized screenshot fails, while a null screenshot is allowed.
        val ownerID = _activeUserId.value ?: throw FeedbackStoreError(
            FeedbackStoreError.Kind.INACTIVE_ACCOUNT,
        )
        if (!submissionEnabled) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.LOCAL_STORAGE_UNAVAILABLE)
        }
        val lifecycle = lifecycleId
        val cleanDescription = description.trim()
        if (cleanDescription.isEmpty() ||
            cleanDescription.codePointCount(0, cleanDescription.length) > MAX_DESCRIPTION_SCALARS
        ) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.INVALID_DESCRIPTION)
        }
        if (screenshotData != null && (
                screenshotData.isEmpty() ||
                    screenshotData.size > MAX_SCREENSHOT_BYTES
                )
        ) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.SCREENSHOT_TOO_LARGE)
        }

        // Lowercased so lookups match receipts and queue rows, which reconcileReceipt and drain
        // also key by lowercase ID.
        val reportID = clientReportId.toString().lowercase(Locale.ROOT)
        val confirmation = confirmationDigest(
            cleanDescription,
            screenshotData,
            diagnostics,
            shareAccountInfo,
        )
        // An ID already delivered in this session returns its receipt when the content digest
        // matches. A missing digest counts as a conflict.
        receipts[reportID]?.let { receipt ->
            val digest = confirmationDigests[reportID]
            if (digest == null || !digest.contentEquals(confirmation)) {
                throw FeedbackStoreError(FeedbackStoreError.Kind.PAYLOAD_CONFLICT)
            }
            return FeedbackSubmissionResult.Sent(receipt)
        }
        if (!platform.isStorageAvailable) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.LOCAL_STORAGE_UNAVAILABLE)
        }

        try {
            // Reusing a queued ID makes submit idempotent: identical content simply triggers
            // another drain, and different content is rejected.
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
                // An uppercase UUID plus the extension passes the name checks in payloadFile.
                val payloadFile = UUID.randomUUID().toString().uppercase(Locale.ROOT) + ".feedback"
                val item = FeedbackQueueItem(
                    ownerId = ownerID,
                    clientReportId = reportID,
                    payloadFilename = payloadFile,
                    createdAt = submittedAt,
                )
                // The payload file is written before the queue row, so a row never points at a
                // file that was not written. A failed row save leaves an orphan file that
                // cleanupOrphanedPayloads can remove.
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
            throw error
        } catch (error: FeedbackStoreError) {
            throw error
        } catch (_: Exception) {
            // Every other storage, IO or decoding failure is reported as unavailable local
            // storage.
            throw FeedbackStoreError(FeedbackStoreError.Kind.LOCAL_STORAGE_UNAVAILABLE)
        }
        // Recorded for queued as well as new items, so a later retry with the same ID can be
        // checked once the receipt arrives.
        confirmationDigests[reportID] = confirmation
        reloadPending()
        // Waits for a full drain pass, which is how a report sent right away comes back as Sent
        // instead of Queued.
        retryPending(false)
        // The account may have changed while the drain ran. The report stays queued for its owner,
        // but this caller gets no receipt.
        if (_activeUserId.value != ownerID || lifecycleId != lifecycle) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.ACCOUNT_CHANGED)
        }
        return receipts[reportID]?.let { FeedbackSubmissionResult.Sent(it) }
            ?: FeedbackSubmissionResult.Queued(reportID)
    }

    /** Drain pending reports, or wait for a drain that is already running. */
    suspend fun retryPending(force: Boolean = true) {
        finishPendingDeletions()
        // When a drain is already running, the caller only waits for it and its force flag is
        // ignored.
        retryJob?.takeIf { it.isActive }?.let { current ->
            current.join()
            return
        }
        val drainOwner = _activeUserId.value ?: return
        if (!isOnline() || !platform.isStorageAvailable) return
        currentCoroutineContext().ensureActive()
        val claimedGeneration = lifecycleId
        // Launched in the store's scope rather than as a child of the caller, so cancelling the
        // caller ends the join but not the drain pass.
        val pass = scope.launch {
            drain(drainOwner, claimedGeneration!!, force)
        }
        retryJob = pass
        pass.join()
        // deactivate clears retryJob, so a pass that ended because of an account change schedules
        // nothing.
        if (retryJob === pass) {
            retryJob = null
            scheduleRetry()
        }
    }

    /** Fetch the first page of feedback and reconcile receipts. */
    suspend fun refresh() {
        val owner = _activeUserId.value ?: return
        val session = lifecycleId
        _isLoading.value = true
        try {
            // Always fetches from the start. The cached list is replaced, not merged, and the
            // offset restarts at this page's size.
            val page = api.send(FeedbackApi.list(), FeedbackListResponse.serializer())
            if (!isCurrent(owner, session!!)) return
            currentCoroutineContext().ensureActive()
            _reports.value = page.reports
            nextOffset = page.reports.size
            // For example, 20 reports with a total of 45 leaves hasMore true and nextOffset 20.
            _hasMore.value = nextOffset < page.total
            _lastError.value = null
            // Reports that were still queued locally are treated as delivered, which removes them
            // from the queue.
            page.reports.forEach { reconcileReceipt(it, owner) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!isCurrent(owner, session!!)) return
            _lastError.value = safeError(error)
        } finally {
            // A stale refresh leaves the loading flag alone, because the new session owns it.
            if (isCurrent(owner, session!!)) _isLoading.value = false
        }
        // Runs after reconciliation so pending no longer shows reports that the server already
        // lists.
        if (isCurrent(owner, session!!)) reloadPending()
    }

    /** Append the next page of server feedback. */
    suspend fun loadMore() {
        val owner = _activeUserId.value ?: return
        // The loading flag also blocks a loadMore while a refresh runs, which keeps nextOffset
        // from being changed twice.
        if (!_hasMore.value || _isLoading.value) return
        val session = lifecycleId
        _isLoading.value = true
        try {
            val page = api.send(FeedbackApi.list(offset = nextOffset), FeedbackListResponse.serializer())
            if (!isCurrent(owner, session!!)) return
            currentCoroutineContext().ensureActive()
            // Advanced by the count actually received. With a total of 45 and pages of 20, the
            // offsets go 20, 40, 45.
            nextOffset += page.reports.size
            page.reports.forEach {
                reconcileReceipt(it, owner)
                // An ID already in the list is replaced in place, and new ones are appended at the
                // end.
                upsert(it, append = true)
            }
            // An empty page ends paging even if the server still reports a larger total.
            _hasMore.value = page.reports.isNotEmpty() && nextOffset < page.total
            _lastError.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (isCurrent(owner, session!!)) _lastError.value = safeError(error)
        } finally {
            if (isCurrent(owner, session!!)) _isLoading.value = false
        }
    }


    /**
     * Returns one feedback item, reconciles its receipt and updates the cached entry, as long as
     * the account that requested it is still the current one after the network call.
     */
    suspend fun detail(id: String): FeedbackReport {
        // The owner is captured before the call, because the active user can change while the
        // request is in flight.
        val owner = _activeUserId.value
            ?: throw FeedbackStoreError(FeedbackStoreError.Kind.INACTIVE_ACCOUNT)
        val lifecycle = lifecycleId
        val response = api.send(
            FeedbackApi.detail(id),
            FeedbackResponse.serializer()
        )
        coroutineContext.ensureActive()
        if (!isCurrent(owner, lifecycle!!)) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.ACCOUNT_CHANGED)
        }
        reconcileReceipt(response.report, owner)
        // A report not yet cached is put at the front of the list.
        upsert(response.report)
        return response.report
    }

    /**
     * Fetches the screenshot bytes for a feedback item. Account ownership is checked after the
     * network suspension.
     */
    suspend fun screenshot(id: String): ByteArray {
        // Same ownership pattern as detail, but the bytes are not cached anywhere.
        val owner = _activeUserId.value
            ?: throw FeedbackStoreError(FeedbackStoreError.Kind.INACTIVE_ACCOUNT)
        val lifecycle = lifecycleId
        val bytes = api.feedbackScreenshot(id)
        coroutineContext.ensureActive()
        if (!isCurrent(owner, lifecycle!!)) {
            throw FeedbackStoreError(FeedbackStoreError.Kind.ACCOUNT_CHANGED)
        }
        return bytes
    }


    // Loads the owner's queued feedback and sends each eligible report. On success the
    // receipt is recorded; on failure the item is re-queued with backoff or marked failed.
    // Stops as soon as the session changes, the coroutine is cancelled, the device goes
    // offline, storage is unavailable or no bearer token is present.
    private suspend fun drain(owner: String, lifecycle: UUID, force: Boolean) {
        // An unreadable queue ends the pass at once, with a storage error.
        val items = try { queue.all(owner) } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _lastError.value = FeedbackStoreMessage.LOCAL_STORAGE_UNAVAILABLE
            return
        }
        for (listed in items) {
            // Checked before every item, so going offline or switching account stops the pass
            // between reports.
            if (!isCurrent(owner, lifecycle) || !coroutineContext.isActive || !isOnline() || !platform.isStorageAvailable) return
            var item = listed
            // Deleting rows are always skipped. Failed or not-yet-due rows are skipped unless
            // force is set.
            if (item.state == "deleting" || (!force && (item.state == "failed" || item.nextAttemptAt > nowSeconds()))) continue
            val token = api.tokenProvider?.bearerToken
            // Without a token the pass stops and leaves every remaining item untouched, with no
            // attempt counted.
            if (token.isNullOrEmpty()) return
            try {
                val payload = readPayload(item)
                if (payload.ownerID != owner || payload.metadata.clientReportId != item.clientReportId) throw FeedbackStoreError(FeedbackStoreError.Kind.PAYLOAD_CONFLICT)
                // The row is marked "sending" before the request. If the pass dies during the
                // send, the next activate turns it back into a queued retry.
                item = item.copy(state = "sending", errorCode = null); queue.save(item); reloadPending()
                val receipt = api.submitFeedback(payload.metadata, payload.screenshotBytes(), token)
                // When the account changed during the send, the item stays in "sending" and the
                // receipt is not recorded.
                if (!isCurrent(owner, lifecycle)) return; coroutineContext.ensureActive()
                // A receipt for another ID would record the wrong delivery, so it is handled as a
                // failed attempt.
                if (receipt.clientReportId.lowercase(Locale.ROOT) != item.clientReportId) throw ApiError.InvalidResponse()
                // A payload that cannot be removed does not undo a delivered report.
                queue.delete(owner, item.clientReportId); runCatching { removePayload(item) }; receipts[item.clientReportId] = receipt
                // The digest is computed again from the stored payload, so a later submit with
                // this ID can be matched even after a restart.
                confirmationDigests[item.clientReportId] = FeedbackStore.confirmationDigest(payload.metadata.description, payload.screenshotBytes(), payload.metadata.diagnostics, payload.metadata.shareAccountInfo)
                upsert(receipt); _lastError.value = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!isCurrent(owner, lifecycle)) return
                // A refresh or detail call may have reconciled this report while the send failed,
                // so it only needs the pending list updated.
                if (receipts[item.clientReportId] != null) { reloadPending(); continue }
                // Unauthorized keeps the item queued without counting an attempt and ends the
                // whole pass, since later items would fail the same way.
                if (error is ApiError && error.isUnauthorized) { runCatching { queue.save(item.copy(state = "queued", errorCode = "sign_in_required")) }; reloadPending(); return }
                val attempts = item.attempts + 1; val terminal = FeedbackStore.isTerminal(error)
                // The delay is 2^min(attempts, 8) * 2 seconds, capped at 300: attempt 1 waits 4s,
                // attempt 3 waits 16s, attempt 7 waits 256s, and attempt 8 or later waits 300s.
                // Terminal errors mark the row failed, and drain then skips it unless force is
                // set.
                runCatching { queue.save(item.copy(state = if (terminal) "failed" else "queued", attempts = attempts, nextAttemptAt = nowSeconds() + min(300.0, 2.0.pow(min(attempts, 8)) * 2.0), errorCode = if (terminal) "rejected" else "retry")) }
                _lastError.value = FeedbackStore.safeError(error)
            }
            reloadPending()
        }
    }

    /** Schedules one retry for the queued item that is due first, at least two seconds from now. */
    private suspend fun scheduleRetry() {
        scheduledRetry?.cancel(); scheduledRetry = null
        val userId = _activeUserId.value ?: return
        if (!automaticallyRetries || !isOnline() || !platform.isStorageAvailable) return
        val gen = lifecycleId
        val queued = runCatching {
            queue.all(userId)
        }.getOrElse { return }
        // Any row that is not failed or deleting can set the time, including rows left in
        // "sending".
        val due = queued.filter { it.state != "failed" && it.state != "deleting" }
            .minByOrNull { it.nextAttemptAt } ?: return
        if (!isCurrent(userId, gen!!)) return
        // A due time already past, or less than two seconds ahead, still waits 2 seconds, and a
        // time 16 seconds ahead waits 16.
        val delaySeconds = max(2.0, due.nextAttemptAt - nowSeconds())
        scheduledRetry = scope.launch {
            // The package-level scheduleRetry function receives the store, user and generation, so
            // it can compare them with isCurrent after its delay.
            ai.ralvolia.appcore.scheduleRetry(delaySeconds, this@FeedbackStore, userId, gen)
        }
    }

    private suspend fun reloadPending() {
        val userId = _activeUserId.value
        if (userId == null) {
            _pending.value = emptyList()
            return
        }

        val gen = lifecycleId
        try {
            val all = queue.all(userId)
            if (!isCurrent(userId, gen!!)) return
            // An error code of null means no error. Any code other than rejected or sign-in
            // required shows as waiting to retry.
            _pending.value = all.filter { it.state != "deleting" }.map {
                PendingFeedback(
                    it.clientReportId,
                    PendingFeedbackState.from(it.state),
                    it.createdAt,
                    when (it.errorCode) {
                        "rejected" -> PendingFeedbackError.REJECTED
                        "sign_in_required" -> PendingFeedbackError.SIGN_IN_REQUIRED
                        null -> null
                        else -> PendingFeedbackError.WAITING_TO_RETRY
                    },
                )
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            // On failure the previous pending list stays in place, and only the error is reported.
            _lastError.value = FeedbackStoreMessage.LOCAL_STORAGE_UNAVAILABLE
        }
    }

    private fun upsert(report: FeedbackReport, append: Boolean = false) {
        val current = _reports.value
        val index = current.indexOfFirst { it.id == report.id }
        // An existing report keeps its position; a new one goes first, or last when appended.
        _reports.value = if (index >= 0) current.toMutableList().also { it[index] = report }
        else if (append) current + report
        else listOf(report) + current
    }

    private suspend fun reconcileReceipt(report: FeedbackReport, userId: String) {
        // Lowercased to match the IDs stored by submit, since the server may send another case.
        val clientReportId = report.clientReportId.lowercase()
        // A queue that cannot be read leaves nothing to reconcile.
        val queued = runCatching {
            queue.all(userId)
        }.getOrElse { return }
        val item = queued.firstOrNull { it.clientReportId == clientReportId } ?: return
        if (item.state == "deleting") return
        // The digest is best-effort: an unreadable payload just records none.
        val payload = runCatching { readPayload(item) }.getOrNull()
        if (payload != null) {
            confirmationDigests[clientReportId] = Companion.confirmationDigest(
                payload.metadata.description,
                payload.screenshotBytes(),
                payload.metadata.diagnostics,
                payload.metadata.shareAccountInfo,
            )
        }
        try {
            // The row is deleted before the file. If the row delete fails, the row and its file
            // remain and no receipt is recorded, so a later refresh can reconcile it again.
            queue.delete(userId, clientReportId)
            runCatching { removePayload(item) }
            receipts[clientReportId] = report
            reloadPending()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            _lastError.value = FeedbackStoreMessage.LOCAL_STORAGE_UNAVAILABLE
        }
    }



    // ── Shared ────────────────────────────────────────────────────────────────
    internal fun isCurrent(owner: String, lifecycle: UUID): Boolean =
        _activeUserId.value == owner && lifecycleId == lifecycle

    // Only plain "*.feedback" names inside the payload directory are accepted.
    private fun payloadFile(item: FeedbackQueueItem): File {
        // Comparing with File(name).name rejects any path component. The leading-dot check rejects
        // hidden names and ".." forms.
        val name = item.payloadFilename
        val valid = name == File(name).name && name.endsWith(".feedback") &&
            !name.contains('/') && !name.contains('\\') && !name.startsWith(".")
        if (!valid) throw FeedbackStoreError(FeedbackStoreError.Kind.LOCAL_STORAGE_UNAVAILABLE)
        return File(directory, name)
    }

    // Writes to a temporary file first and renames it into place.
    private suspend fun writePayload(payload: Payload, item: FeedbackQueueItem) {
        val file = payloadFile(item)
        // Encoded before switching dispatchers, and written as UTF-8 through Kotlin's default
        // toByteArray charset.
        val bytes = apiJson.encodeToString(Payload.serializer(), payload).toByteArray()
        withContext(ioDispatcher) {
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("No payload directory")
            // The final name appears only after the bytes are written. Leftover ".feedback.tmp"
            // files are removed by cleanupOrphanedPayloads.
            val temporary = File(directory, file.name + ".tmp")
            temporary.writeBytes(bytes)
            if (!temporary.renameTo(file)) {
                temporary.delete()
                throw IOException("Could not save payload")
            }
        }
    }

    private suspend fun readPayload(item: FeedbackQueueItem): Payload {
        val file = payloadFile(item)
        val raw = withContext(ioDispatcher) {
            // A missing file throws FileNotFoundException. drain treats that as a retryable error,
            // and submit reports it as unavailable storage.
            if (!file.isFile) throw FileNotFoundException()
            file.readText()
        }
        return apiJson.decodeFromString(Payload.serializer(), raw)
    }

    private suspend fun removePayload(item: FeedbackQueueItem) {
        val file = payloadFile(item)
        // Deleting a file that is already gone is not an error, which lets cleanup run more than
        // once.
        withContext(ioDispatcher) { if (file.exists()) file.delete() }
    }

    // Deletes payload files (and leftover temporaries) that no queue entry refers to.
    private suspend fun cleanupOrphanedPayloads() {
        if (!platform.isStorageAvailable) return
        // An unreadable queue skips cleanup entirely, so no file is deleted on guesswork.
        val referenced = runCatching { queue.allFilenames() }.getOrElse { return }.toSet()
        withContext(ioDispatcher) {
            // A null listing, which happens when the directory does not exist or cannot be read,
            // leaves nothing to delete.
            directory.listFiles()?.forEach { file ->
                if ((file.name.endsWith(".feedback") || file.name.endsWith(".feedback.tmp")) &&
                    file.name !in referenced
                ) file.delete()
            }
        }
    }

    private suspend fun finishPendingDeletions() {
        if (!platform.isStorageAvailable) return
        val items = runCatching { queue.pendingDeletion() }.getOrElse { return }
        for (item in items) {
            try {
                // The file goes first and then the row, so a failure leaves a "deleting" row that
                // a later pass retries. One failing item does not stop the rest.
                removePayload(item)
                queue.delete(item.ownerId, item.clientReportId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _lastError.value = FeedbackStoreMessage.LOCAL_STORAGE_UNAVAILABLE
            }
        }
    }

    // Fractional seconds from the injected clock, on the same scale as nextAttemptAt.
    private fun nowSeconds(): Double = clock.millis() / 1000.0
    // ISO-8601 instant text in UTC with no fractional seconds.
    private fun timestamp(): String = DateTimeFormatter.ISO_INSTANT.format(clock.instant().truncatedTo(ChronoUnit.SECONDS))

    // The on-disk form of a queued report. The owner lets drain reject a file that belongs to
    // another account, and the screenshot is kept as Base64 text inside the JSON.
    @Serializable
    private data class Payload(
        val ownerID: String,
        val metadata: FeedbackMetadata,
        val screenshot: String? = null,
    ) {
        fun screenshotBytes(): ByteArray? = screenshot?.let { Base64.getDecoder().decode(it) }
    }
}

/**
 * Holds the fields of a new report as plain values: user, category, description, app and Android
 * versions, and device model.
 */
data class NewFeedbackPayload(
    val userId: String,
    val category: FeedbackCategory,
    val description: String,
    val appVersion: String,
    val androidVersion: String,
    val deviceModel: String,
)
