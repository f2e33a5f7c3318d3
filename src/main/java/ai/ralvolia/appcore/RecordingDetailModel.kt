/*
 * Holds the detail state of one recording as read-only StateFlows, filled by fetch() from the
 * recording detail endpoint and refreshed by a polling loop (every 6 seconds, for at most 3
 * minutes) while the recording counts as active. Manual start, transcription retry and resummarize
 * first write an expected state into the transcript, then call startPollingIfNeeded so the
 * server's progress is picked up. Transcript paging tries speaker-segment pages first and falls
 * back to plain-text pages. Source lookup matches mind-map node ranges to segments, first locally
 * and then from the server. Each async step captures sessionGeneration before awaiting and drops
 * its result if clearForSessionEnd bumped it meanwhile.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.endpoints.RecordingApi
import ai.ralvolia.network.models.GeneratedActionItem
import ai.ralvolia.network.models.RecordingStatus
import ai.ralvolia.network.models.ResummarizeResponse
import ai.ralvolia.network.models.SummaryMindMapNode
import ai.ralvolia.network.models.TrackActionItemRequest
import ai.ralvolia.network.models.TrackActionItemResponse
import ai.ralvolia.network.models.TranscribeResponse
import ai.ralvolia.network.models.TranscriptPageResponse
import ai.ralvolia.network.models.TranscriptResponse
import ai.ralvolia.network.models.TranscriptSegment
import ai.ralvolia.network.models.TranscriptSegmentPageResponse

import java.util.concurrent.CancellationException

import kotlin.time.DurationUnit
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.Request

/**
 * Shared recording detail state, polling, manual-start, retry, track, and source selection.
 */
class RecordingDetailModel(
    val id: String,
    private val api: ApiClient,
    private val connectivity: ConnectivityStore,
    private val manualProcessing: ManualRecordingProcessingProviding,
    private val scope: CoroutineScope,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val errorText: ErrorText = ErrorText.Message
) {
    /**
     * Set by startManualProcessing: OFFLINE when offline before the call or for an OFFLINE error
     * kind, QUOTA_EXCEEDED for that kind, COULD_NOT_VERIFY when a post-timeout check fails or is
     * inconclusive, and RETRYABLE otherwise.
     */
    enum class ManualSubmissionFailure { OFFLINE, QUOTA_EXCEEDED, RETRYABLE, COULD_NOT_VERIFY }

    /**
     * Moves from Idle or Failed to Submitting, then to Idle or Failed; a timeout passes through
     * Reconciling first. Failed returns to Idle only through clearManualSubmissionFailure or
     * clearForSessionEnd.
     */
    sealed interface ManualSubmissionState {
        data object Idle : ManualSubmissionState
        data object Submitting : ManualSubmissionState
        data object Reconciling : ManualSubmissionState
        data class Failed(val failure: ManualSubmissionFailure) : ManualSubmissionState
    }

    /**
     * Chosen in resummarize: OFFLINE before any request, RATE_LIMITED for HTTP 429, NOT_READY for
     * 409, RETRYABLE for any other failure.
     */
    enum class ResummarizeFailure { OFFLINE, RATE_LIMITED, NOT_READY, RETRYABLE }

    sealed interface ResummarizeState {
        data object Idle : ResummarizeState
        data object Requesting : ResummarizeState
        data class Failed(val failure: ResummarizeFailure) : ResummarizeState
    }

    /**
     * LOADING while revealSource runs. IDLE once an excerpt is found or after a reset. UNAVAILABLE
     * when no excerpt can be found or fetched.
     */
    enum class SourceLookupState { IDLE, LOADING, UNAVAILABLE }

    /**
     * Thrown by loadNextSpeakerSegmentPage when the session changed mid-request, so the caller
     * returns without falling back to plain-text pages.
     */
    private class StaleResponse : Exception()

    /**
     * Null before the first successful fetch and after clearForSessionEnd; every derived property
     * below reads it.
     */
    private val _transcript = MutableStateFlow<TranscriptResponse?>(null)
    val transcript: StateFlow<TranscriptResponse?> = _transcript.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _notFound = MutableStateFlow(false)
    val notFound: StateFlow<Boolean> = _notFound.asStateFlow()
    private val _lastError = MutableStateFlow<RecordingMessage?>(null)
    val lastError: StateFlow<RecordingMessage?> = _lastError.asStateFlow()
    private val _manualSubmissionState = MutableStateFlow<ManualSubmissionState>(ManualSubmissionState.Idle)
    val manualSubmissionState: StateFlow<ManualSubmissionState> = _manualSubmissionState.asStateFlow()
    private val _isRequestingTranscription = MutableStateFlow(false)
    val isRequestingTranscription: StateFlow<Boolean> = _isRequestingTranscription.asStateFlow()
    private val _resummarizeState = MutableStateFlow<ResummarizeState>(ResummarizeState.Idle)
    val resummarizeState: StateFlow<ResummarizeState> = _resummarizeState.asStateFlow()
    /**
     * Plain-text pages are concatenated here, and speaker-segment pages accumulate in
     * _transcriptSegments; the two cursors advance independently.
     */
    private val _transcriptText = MutableStateFlow("")
    val transcriptText: StateFlow<String> = _transcriptText.asStateFlow()
    private val _transcriptSegments = MutableStateFlow<List<TranscriptSegment>>(emptyList())
    val transcriptSegments: StateFlow<List<TranscriptSegment>> = _transcriptSegments.asStateFlow()
    private val _isTranscriptLoading = MutableStateFlow(false)
    val isTranscriptLoading: StateFlow<Boolean> = _isTranscriptLoading.asStateFlow()
    /**
     * fetch sets this to true for a completed transcript that has no pages loaded yet, so the
     * first page can be requested.
     */
    private val _hasMoreTranscript = MutableStateFlow(false)
    val hasMoreTranscript: StateFlow<Boolean> = _hasMoreTranscript.asStateFlow()
    private val _sourceExcerpt = MutableStateFlow<TranscriptSegment?>(null)
    val sourceExcerpt: StateFlow<TranscriptSegment?> = _sourceExcerpt.asStateFlow()
    private val _sourceLookupState = MutableStateFlow(SourceLookupState.IDLE)
    val sourceLookupState: StateFlow<SourceLookupState> = _sourceLookupState.asStateFlow()

    /**
     * Reads a snapshot of the connectivity flow on each call, so every guard sees the current
     * value.
     */
    private fun isOnline(): Boolean = connectivity.isOnline.value

    // --- Derived state ---
    val isActive: Boolean get() {
        // With no transcript, nothing counts as active. An in-flight manual start counts as
        // active; otherwise transcriptState, falling back to status, is passed with summaryState
        // to needsPolling.
        val t = _transcript.value ?: return false
        if (manualProcessing.state(t) == ManualRecordingProcessingState.Processing) return true
        return RecordingStatus.needsPolling(t.transcriptState ?: t.status, t.summaryState)
    }

    val manualProcessingState: ManualRecordingProcessingState?
        get() = _transcript.value?.let { manualProcessing.state(it) }

    /**
     * True only when the manual state equals Required with the LongRecording reason; any other
     * Required reason does not qualify.
     */
    private val isLongRecordingRequired: Boolean get() =
        manualProcessingState == ManualRecordingProcessingState.Required(
            ManualRecordingProcessingReason.LongRecording
        )

    /**
     * Requires Idle, so a Failed state must be cleared before this reports true, even though
     * startManualProcessing itself accepts Failed.
     */
    val canStartManualProcessing: Boolean get() =
        isOnline() && _manualSubmissionState.value == ManualSubmissionState.Idle && isLongRecordingRequired

    /**
     * False while polling would run or a request is in flight. Otherwise true only for a
     * "completed" transcript state, using status when transcriptState is null.
     */
    val canResummarize: Boolean get() {
        val t = _transcript.value ?: return false
        if (isActive || _resummarizeState.value == ResummarizeState.Requesting) return false
        return (t.transcriptState ?: t.status) == "completed"
    }

    val actionItems: List<GeneratedActionItem>
        get() = _transcript.value?.summaryMeta?.actionItems ?: emptyList()

    /**
     * Rebuilt on each access by merging consecutive segments from the same speaker. Blank segments
     * are skipped and do not break a run. Example: A 0–1000 "hi", A 1000–2000 "there", B 2000–3000
     * "yo" gives block A-0-0 "hi there" ending at 2000, then block B-2000-1.
     */
    val transcriptSpeakerBlocks: List<TranscriptSpeakerBlock>
        get() {
            val blocks = mutableListOf<TranscriptSpeakerBlock>()
            for (segment in _transcriptSegments.value) {
                val t = segment.text.trim()
                if (t.isEmpty()) continue
                val last = blocks.lastOrNull()
                if (last != null && last.speaker == segment.speaker) {
                    // maxOf keeps the block end from moving backwards if a later segment ends
                    // earlier.
                    blocks[blocks.size - 1] = last.copy(
                        text = last.text + " " + t,
                        endMs = maxOf(last.endMs, segment.endMs)
                    )
                } else {
                    // The id includes the block index, so two blocks with the same speaker and
                    // start time still get different ids.
                    blocks.add(
                        TranscriptSpeakerBlock(
                            "${segment.speaker}-${segment.startMs}-${blocks.size}",
                            segment.speaker, t, segment.startMs, segment.endMs
                        )
                    )
                }
            }
            return blocks
        }

    /**
     * 1-based position of the speaker in order of first appearance among loaded segments. With
     * speakers [B, A, B], B is 1 and A is 2; an unknown speaker gets indexOf -1, which is coerced
     * to 0 and yields 1.
     */
    fun speakerOrdinal(speaker: String): Int =
        (_transcriptSegments.value.map { it.speaker }.distinct().indexOf(speaker))
            .coerceAtLeast(0) + 1

    /**
     * Keyed by stableKey of the item text, the same key that track sends and actionItem compares
     * against.
     */
    fun isTracked(item: GeneratedActionItem): Boolean {
        val key = TrackActionItemRequest.stableKey(item.text)
        return _transcript.value?.trackedActionItems?.get(key) != null
    }

    // --- Lifecycle ---
    private var pollJob: Job? = null
    /**
     * Incremented only by clearForSessionEnd; async operations compare their captured copy to it
     * after each await.
     */
    private var sessionGeneration = 0
    /**
     * Identity token for the newest source lookup. Replacing it makes earlier lookups fail
     * isCurrentLookup, which compares by reference.
     */
    private var sourceLookupId: Any = Any()

    fun clearLastError() { _lastError.value = null }

    /**
     * isLoading spans only the fetch. Polling is attempted whatever the fetch result, because
     * startPollingIfNeeded does its own checks.
     */
    suspend fun load() {
        _isLoading.value = true
        try { fetch() } finally { _isLoading.value = false }
        startPollingIfNeeded()
    }

    /** @return false when a response is stale or an error was surfaced */
    private suspend fun fetch(): Boolean {
        // Captured before the request so a session ended during the await can be detected
        // afterwards.
        val generation = sessionGeneration
        return try {
            val response = api.send(RecordingApi.detail(id), TranscriptResponse.serializer())
            // A response is also dropped when the calling coroutine was cancelled while the
            // request completed.
            if (generation != sessionGeneration || !kotlinx.coroutines.currentCoroutineContext().isActive) {
                return false
            }
            // Compares mind-map source revisions; null on both sides counts as unchanged. On a
            // change, the pending source lookup, excerpt and loaded transcript pages are
            // discarded.
            val revChanged = _transcript.value?.summaryMeta?.mindMap?.sourceRevision !=
                response.summaryMeta?.mindMap?.sourceRevision
            if (revChanged) {
                sourceLookupId = Any()
                _sourceExcerpt.value = null
                _sourceLookupState.value = SourceLookupState.IDLE
                resetTranscriptPaging()
            }
            _transcript.value = response
            // A completed, untouched transcript enables the first page. Any non-completed state
            // clears paging. A completed transcript already being paged keeps its cursors.
            when {
                response.transcriptState == "completed" && isTranscriptUntouched() ->
                    _hasMoreTranscript.value = true
                response.transcriptState != "completed" -> resetTranscriptPaging()
                else -> {}
            }
            _notFound.value = false
            _lastError.value = null
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors from an ended session are dropped. A 404 sets notFound, which stops polling
            // at both of its checks; other errors leave notFound as it was.
            if (generation != sessionGeneration) return false
            if ((e as? ApiError)?.statusCode == 404) _notFound.value = true
            _lastError.value = RecordingMessage.from(e, errorText)
            false
        }
    }

    /**
     * True only when neither cursor has advanced and nothing has been accumulated.
     */
    private fun isTranscriptUntouched(): Boolean =
        transcriptOffset == 0 && transcriptSegmentOffset == 0 &&
            _transcriptText.value.isEmpty() && _transcriptSegments.value.isEmpty()

    /**
     * Allows one poll job at a time, and only while the recording is active and has not returned
     * 404.
     */
    fun startPollingIfNeeded() {
        if (pollJob != null || !isActive || _notFound.value) return
        pollJob = scope.launch {
            // The deadline is 3 minutes from launch. Each round waits 6 seconds before fetching,
            // so at most about 30 fetches run, fewer when requests are slow.
            val cap = timeSource.markNow() + POLL_CAP
            while (isActive && cap.hasNotPassedNow()) {
                delay(POLL_INTERVAL)
                fetch()
                // The qualifier selects the model's isActive rather than the coroutine's, ending
                // the loop once the recording stops needing polls.
                if (_notFound.value || !this@RecordingDetailModel.isActive) break
            }
            // Clears the field only if it still holds this job, since stopPolling followed by a
            // new start may already have replaced it.
            if (pollJob === coroutineContext[Job]) pollJob = null
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * The generation is bumped first so every in-flight fetch, page load, resummarize, track and
     * lookup discards its result when it resumes.
     */
    fun clearForSessionEnd() {
        sessionGeneration += 1
        sourceLookupId = Any()
        _sourceExcerpt.value = null
        _sourceLookupState.value = SourceLookupState.IDLE
        stopPolling()
        _transcript.value = null
        _notFound.value = false
        _lastError.value = null
        _manualSubmissionState.value = ManualSubmissionState.Idle
        _isRequestingTranscription.value = false
        _resummarizeState.value = ResummarizeState.Idle
        resetTranscriptPaging()
    }

    // --- Manual start ---
    suspend fun startManualProcessing() {
        // Blocks re-entry while a submission or reconciliation runs; Idle and Failed may both
        // start a new attempt.
        val current = _manualSubmissionState.value
        if (current == ManualSubmissionState.Submitting ||
            current == ManualSubmissionState.Reconciling
        ) return
        if (!isLongRecordingRequired) return
        if (!isOnline()) {
            _manualSubmissionState.value = ManualSubmissionState.Failed(ManualSubmissionFailure.OFFLINE)
            return
        }
        _manualSubmissionState.value = ManualSubmissionState.Submitting
        try {
            val result = manualProcessing.start(id)
            // The start result is merged into the existing transcript, keeping summaryState when
            // the result has none; a null transcript stays null.
            _transcript.value = _transcript.value?.let { value ->
                value.copy(
                    transcriptState = result.transcriptState,
                    summaryState = result.summaryState ?: value.summaryState,
                    manualStartRequired = result.manualStartRequired,
                    manualStartReason = result.manualStartReason,
                    processingPolicy = result.processingPolicy,
                    processingTaskId = result.processingTaskId
                )
            }
            _manualSubmissionState.value = ManualSubmissionState.Idle
            // Polling begins only if the merged state makes the recording active.
            startPollingIfNeeded()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ManualRecordingProcessingError) {
            when (e.kind) {
                // After a timeout the server may or may not have started, so the detail is
                // refetched and judged. A failed or stale fetch gives COULD_NOT_VERIFY.
                ManualRecordingProcessingError.Kind.TIMED_OUT -> {
                    _manualSubmissionState.value = ManualSubmissionState.Reconciling
                    if (fetch()) {
                        reconcileManualStartAfterTimeout()
                    } else {
                        _manualSubmissionState.value =
                            ManualSubmissionState.Failed(ManualSubmissionFailure.COULD_NOT_VERIFY)
                    }
                }
                ManualRecordingProcessingError.Kind.OFFLINE ->
                    _manualSubmissionState.value = ManualSubmissionState.Failed(ManualSubmissionFailure.OFFLINE)
                ManualRecordingProcessingError.Kind.QUOTA_EXCEEDED ->
                    _manualSubmissionState.value = ManualSubmissionState.Failed(ManualSubmissionFailure.QUOTA_EXCEEDED)
                else ->
                    _manualSubmissionState.value = ManualSubmissionState.Failed(ManualSubmissionFailure.RETRYABLE)
            }
        } catch (e: Exception) {
            // Any other exception is treated as retryable.
            _manualSubmissionState.value = ManualSubmissionState.Failed(ManualSubmissionFailure.RETRYABLE)
        }
    }

    /**
     * Only a Failed state is cleared; Submitting and Reconciling are left alone.
     */
    fun clearManualSubmissionFailure() {
        if (_manualSubmissionState.value is ManualSubmissionState.Failed) {
            _manualSubmissionState.value = ManualSubmissionState.Idle
        }
    }

    // --- Transcript paging ---
    suspend fun loadNextTranscriptPage() {
        // Allows one load at a time, only for a completed transcript, and only when more pages
        // exist or the first page has not been loaded.
        if (_isTranscriptLoading.value) return
        if (_transcript.value?.transcriptState != "completed") return
        if (!_hasMoreTranscript.value && !isTranscriptUntouched()) return
        val generation = sessionGeneration
        _isTranscriptLoading.value = true
        try {
            // Speaker segments are tried when more than one speaker is known. A true result ends
            // the call; false means the server reported segments unavailable, and the same call
            // falls through to a plain-text page.
            if (shouldRequestSpeakerSegments) {
                try {
                    if (loadNextSpeakerSegmentPage()) return
                } catch (e: StaleResponse) {
                    return
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 401 ends the load. Any other error marks segments unavailable and clears
                    // them, so this call and later calls use plain-text pages until paging is
                    // reset.
                    if (generation != sessionGeneration) return
                    val statusCode = (e as? ApiError)?.statusCode
                    // A 401 ends this load without marking speaker segments unavailable.
                    if (statusCode == 401) return
                    transcriptSegmentsUnavailable = true
                    _transcriptSegments.value = emptyList()
                    transcriptSegmentOffset = 0
                }
            }
            try {
                val page = api.send(
                    RecordingApi.transcriptPage(id, transcriptOffset), TranscriptPageResponse.serializer()
                )
                if (generation != sessionGeneration) return
                // The returned offset must equal the requested cursor; otherwise nothing is
                // appended and the cursor stays put.
                if (page.offset != transcriptOffset) {
                    _lastError.value = RecordingMessage.Key(RecordingMessageKey.TRANSCRIPT_PAGE_CURSOR_MISMATCH)
                    return
                }
                // Example: a request at offset 0 returning nextOffset 5000 with hasMore true makes
                // the next call request offset 5000.
                _transcriptText.value = _transcriptText.value + page.text
                transcriptOffset = page.nextOffset
                _hasMoreTranscript.value = page.hasMore
                _lastError.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation != sessionGeneration) return
                _lastError.value = RecordingMessage.from(e, errorText)
            }
        } finally {
            _isTranscriptLoading.value = false
        }
    }

    private var transcriptOffset = 0
    private var transcriptSegmentOffset = 0
    private var transcriptSegmentsUnavailable = false

    /**
     * A null speakerCount counts as 0, so single-speaker or unknown recordings go straight to
     * plain text.
     */
    private val shouldRequestSpeakerSegments: Boolean
        get() {
            if (transcriptSegmentsUnavailable) return false
            return (_transcript.value?.speakerCount ?: 0) > 1
        }

    /**
     * Returns true when the page was handled, including a cursor mismatch, and false when the
     * server reports segments unavailable. Throws StaleResponse after a session change; other
     * errors propagate to the caller.
     */
    private suspend fun loadNextSpeakerSegmentPage(): Boolean {
        val generation = sessionGeneration
        val page = api.send(
            RecordingApi.transcriptSegmentPage(id, transcriptSegmentOffset),
            TranscriptSegmentPageResponse.serializer()
        )
        if (generation != sessionGeneration) throw StaleResponse()
        if (page.segmentOffset != transcriptSegmentOffset) {
            _lastError.value = RecordingMessage.Key(RecordingMessageKey.TRANSCRIPT_SEGMENT_CURSOR_MISMATCH)
            return true
        }
        if (!page.available) {
            transcriptSegmentsUnavailable = true
            return false
        }
        _transcriptSegments.value = _transcriptSegments.value + page.segments
        transcriptSegmentOffset = page.nextSegmentOffset
        _hasMoreTranscript.value = page.hasMoreSegments
        // The mapping is replaced only when non-empty and the count only when positive, so a
        // sparse page cannot erase known speaker data.
        _transcript.value = _transcript.value?.let { t ->
            var updated = t
            val speakerMapping = page.speakerMapping
            if (!speakerMapping.isNullOrEmpty()) updated = updated.copy(speakerMapping = speakerMapping)
            val speakerCount = page.speakerCount
            if (speakerCount != null && speakerCount > 0) {
                updated = updated.copy(speakerCount = speakerCount)
            }
            updated
        }
        _lastError.value = null
        return true
    }

    /**
     * Also clears the unavailable flag, so speaker segments are tried again after a reset.
     */
    private fun resetTranscriptPaging() {
        _transcriptText.value = ""
        transcriptOffset = 0
        _transcriptSegments.value = emptyList()
        transcriptSegmentOffset = 0
        transcriptSegmentsUnavailable = false
        _hasMoreTranscript.value = false
    }

    // --- Resummarize ---
    suspend fun resummarize() {
        // canResummarize already requires a completed, inactive transcript with no request in
        // flight.
        if (!canResummarize) return
        if (!isOnline()) {
            _resummarizeState.value = ResummarizeState.Failed(ResummarizeFailure.OFFLINE)
            return
        }
        val generation = sessionGeneration
        _resummarizeState.value = ResummarizeState.Requesting
        try {
            val response = api.send(RecordingApi.resummarize(id), ResummarizeResponse.serializer())
            if (generation != sessionGeneration) return
            // Falls back to "pending" when the response omits a state; polling then starts if the
            // recording now counts as active.
            _transcript.value = _transcript.value?.copy(summaryState = response.summaryState ?: "pending")
            _resummarizeState.value = ResummarizeState.Idle
            startPollingIfNeeded()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (generation != sessionGeneration) return
            val status = (e as? ApiError)?.statusCode
            _resummarizeState.value = ResummarizeState.Failed(
                when (status) {
                    429 -> ResummarizeFailure.RATE_LIMITED
                    409 -> ResummarizeFailure.NOT_READY
                    else -> ResummarizeFailure.RETRYABLE
                }
            )
        }
    }

    // --- Retry transcription ---
    suspend fun retryTranscription() {
        // Only a "failed" or "uploaded" state can be retried, with status used when
        // transcriptState is null.
        if (_isRequestingTranscription.value) return
        val t = _transcript.value ?: return
        val state = t.transcriptState ?: t.status ?: return
        if (state != "failed" && state != "uploaded") return
        _isRequestingTranscription.value = true
        // Shown as pending at once; the catch below restores the captured state if the request
        // fails.
        _transcript.value = t.copy(transcriptState = "pending")
        try {
            val response = api.send(RecordingApi.transcribe(id), TranscribeResponse.serializer())
            _transcript.value = _transcript.value?.copy(
                transcriptState = response.transcriptState ?: "pending",
                processingTaskId = response.processingTaskId
            )
            _lastError.value = null
            startPollingIfNeeded()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _transcript.value = _transcript.value?.copy(transcriptState = state)
            _lastError.value = RecordingMessage.from(e, errorText)
        } finally {
            _isRequestingTranscription.value = false
        }
    }

    /**
     * Runs after a successful refetch. Processing or active means the start took effect; still
     * requiring a long-recording start means it did not; anything else is inconclusive.
     */
    private fun reconcileManualStartAfterTimeout() {
        when {
            manualProcessingState == ManualRecordingProcessingState.Processing || isActive -> {
                _manualSubmissionState.value = ManualSubmissionState.Idle
                startPollingIfNeeded()
            }
            isLongRecordingRequired ->
                _manualSubmissionState.value = ManualSubmissionState.Failed(ManualSubmissionFailure.RETRYABLE)
            else ->
                _manualSubmissionState.value =
                    ManualSubmissionState.Failed(ManualSubmissionFailure.COULD_NOT_VERIFY)
        }
    }

    // --- Track ---
    suspend fun track(item: GeneratedActionItem): Boolean {
        // Returns false offline or when no current action item has the same text.
        if (!isOnline()) return false
        if (actionItems.none { it.text == item.text }) return false
        val generation = sessionGeneration
        val key = TrackActionItemRequest.stableKey(item.text)
        try {
            api.send(RecordingApi.trackAction(id, TrackActionItemRequest(key)),
                TrackActionItemResponse.serializer())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (generation != sessionGeneration) return false
            _lastError.value = RecordingMessage.from(e, errorText)
            return false
        }
        // Refetches so trackedActionItems reflects the change. Returns true once the refetch
        // completes, whatever fetch returned; fetch errors surface through lastError.
        if (generation != sessionGeneration) return false
        return try {
            fetch()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (generation != sessionGeneration) return false
            _lastError.value = RecordingMessage.from(e, errorText)
            false
        }
    }

    // --- Source lookup ---
    fun actionItem(node: SummaryMindMapNode): GeneratedActionItem? {
        // Null when the node has no key or no action item's stableKey matches it.
        val itemKey = node.actionItemKey ?: return null
        return actionItems.firstOrNull { TrackActionItemRequest.stableKey(it.text) == itemKey }
    }

    /**
     * A node without a resolvable range leaves the excerpt and lookup state unchanged.
     */
    suspend fun revealSource(node: SummaryMindMapNode) {
        val range = node.sourceRange(_transcript.value?.durationSeconds) ?: return
        // A fresh token makes any earlier lookup still awaiting the network ignore its result.
        val lookupId = Any()
        sourceLookupId = lookupId
        val generation = sessionGeneration
        _sourceExcerpt.value = null
        _sourceLookupState.value = SourceLookupState.LOADING

        // A segment loaded locally with exactly this range is used without a request.
        matchSegment(range, _transcriptSegments.value)?.let {
            _sourceExcerpt.value = it
            _sourceLookupState.value = SourceLookupState.IDLE
            return
        }
        if (!isOnline()) {
            _sourceLookupState.value = SourceLookupState.UNAVAILABLE
            return
        }
        try {
            // Requests a single segment page built from 0, 20 and the range start, then looks for
            // an exact match in it.
            val page = api.send(
                RecordingApi.transcriptSegmentPage(id, 0, 20, range.first),
                TranscriptSegmentPageResponse.serializer()
            )
            if (!isCurrentLookup(generation, lookupId)) return
            val excerpt = if (page.available) matchSegment(range, page.segments) else null
            // A server excerpt is accepted only with a non-negative start, an end not before the
            // start, and non-blank text.
            if (excerpt != null && excerpt.startMs >= 0 && excerpt.endMs >= excerpt.startMs &&
                excerpt.text.isNotBlank()
            ) {
                _sourceExcerpt.value = excerpt
                _sourceLookupState.value = SourceLookupState.IDLE
                return
            }
        } catch (e: CancellationException) { throw e }
          catch (_: Exception) {}
        // Failed requests and pages without a valid match both end here. A superseded lookup
        // leaves the state to the newer one.
        if (!isCurrentLookup(generation, lookupId)) return
        _sourceLookupState.value = SourceLookupState.UNAVAILABLE
    }

    /**
     * Both ends must match exactly: range 1000..4000 matches a segment spanning 1000–4000 but not
     * 1000–4001.
     */
    private fun matchSegment(range: LongRange, segments: List<TranscriptSegment>): TranscriptSegment? =
        segments.firstOrNull { it.startMs == range.first && it.endMs == range.last }

    private fun isCurrentLookup(generation: Int, lookupId: Any): Boolean =
        generation == sessionGeneration && lookupId === sourceLookupId

    // --- Playback ---
    fun playbackRequest(): Request? = try {
        // Builds an authenticated request for the recording file; any failure is reported through
        // lastError and yields null.
        api.makeAuthenticatedMediaRequest(RecordingApi.file(id))
    } catch (e: Exception) {
        _lastError.value = RecordingMessage.from(e, errorText)
        null
    }

    companion object {
        /**
         * Delay before each poll fetch.
         */
        internal val POLL_INTERVAL: Duration = 6.toDuration(DurationUnit.SECONDS)
        /**
         * Total duration of one polling run, measured from its launch.
         */
        internal val POLL_CAP: Duration = 3.toDuration(DurationUnit.MINUTES)
    }
}
