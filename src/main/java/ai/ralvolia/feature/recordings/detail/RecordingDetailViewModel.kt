/*
 * Drives one recording's detail screen by tying a RecordingDetailModel and an AudioPlayer to the
 * signed-in account. onPageVisible waits until auth and the recording store agree on an owner,
 * then reads the organization marks and loads the model. Every playback action first goes through
 * an on-demand audio load that is guarded by an in-progress flag and an ownership re-check after
 * loading. endSession clears all of this state, whether it is called from the environment's signal
 * or from a settled guest phase. The UI observes the exposed StateFlows.
 */
package ai.ralvolia.feature.recordings.detail

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.audio.AudioPlayer
import ai.ralvolia.appcore.RecordingDetailModel
import ai.ralvolia.network.models.GeneratedActionItem
import ai.ralvolia.network.models.SummaryMindMapNode
import ai.ralvolia.network.models.TrackActionItemRequest

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import okhttp3.CookieJar
import okhttp3.OkHttpClient

/** Per-recording screen state: detail load, polling and audio playback. */
public class RecordingDetailViewModel(
    private val environment: AppEnvironment,
    recordingId: String,
    context: Context,
) : ViewModel() {
    /**
     * The model runs on viewModelScope, so its work is cancelled when this ViewModel is cleared.
     */
    public val model: RecordingDetailModel =
        RecordingDetailModel(
            id = recordingId,
            api = environment.api,
            connectivity = environment.connectivity,
            manualProcessing = environment.manualRecordingProcessing,
            scope = viewModelScope,
            errorText = environment.errorText,
        )

    // The audio client keeps no cache and no cookies.
    private val audioClient: OkHttpClient =
        OkHttpClient.Builder().cache(null).cookieJar(CookieJar.NO_COOKIES).build()

    /**
     * Passing the application context keeps the player from holding a shorter-lived context.
     */
    public val player: AudioPlayer = AudioPlayer(context.applicationContext, viewModelScope, audioClient)

    /**
     * This flag is a guard: preparePlayback and playSource return early while it is true, so only
     * one audio load runs at a time.
     */
    private val _isPreparingAudio = MutableStateFlow(false)
    public val isPreparingAudio: StateFlow<Boolean> = _isPreparingAudio.asStateFlow()
    private val _audioUnavailable = MutableStateFlow(false)
    public val audioUnavailable: StateFlow<Boolean> = _audioUnavailable.asStateFlow()
    /**
     * Holds the stable keys of action items whose tracking request is still running.
     */
    private val _trackingKeys = MutableStateFlow<Set<String>>(emptySet())
    public val trackingKeys: StateFlow<Set<String>> = _trackingKeys.asStateFlow()
    /**
     * Marks in whole seconds, derived by integer division of marksMs, so 61_500 ms becomes 61.
     */
    private val _markedSeconds = MutableStateFlow<List<Int>>(emptyList())
    public val markedSeconds: StateFlow<List<Int>> = _markedSeconds.asStateFlow()
    /**
     * Only endSession sets this, and nothing in this class resets it to false.
     */
    private val _sessionEnded = MutableStateFlow(false)
    public val sessionEnded: StateFlow<Boolean> = _sessionEnded.asStateFlow()

    init {
        // End this screen's session whenever the environment signals a sensitive session end, even while hidden.
        viewModelScope.launch {
            environment.sensitiveSessionEnded.collect { endSession() }
        }
    }

    private val currentOwner: String? get() = environment.auth.user.value?.id
    /**
     * A null owner never matches. The owner must equal both the auth user and the store's active
     * user, so a store still bound to a previous account fails the check.
     */
    private fun isActiveOwner(owner: String?): Boolean = owner != null &&
        currentOwner == owner &&
        environment.recordingStore.activeUserId.value == owner

    /**
     * Holds the single pending page-visible starter so that a later call or a teardown can cancel
     * it.
     */
    private var startJob: Job? = null
    public fun onPageVisible() {
        startJob?.cancel()
        startJob =
            viewModelScope.launch {
                // Wait for a settled session first.
                awaitSessionSettled()
                val owner = currentOwner
                if (!isActiveOwner(owner)) return@launch
                val store = environment.recordingStore
                // The organization is refreshed only when this recording has no entry yet; an
                // existing entry is reused as is.
                if (store.organizations.value[model.id] == null) store.refreshOrganization()

                val organization = store.organizations.value[model.id]
                _markedSeconds.value = organization?.marksMs?.map { it / 1_000 } ?: emptyList()
                model.load()
                // If the session was revoked or switched while `load` was suspended, clear what it loaded.
                if (!isActiveOwner(owner)) model.clearForSessionEnd()
            }
    }

    /** Suspends until the auth phase is settled and the store owner matches the signed-in user;
     *  ends the session when the settled phase is guest. */
    private suspend fun awaitSessionSettled() {
        // combine re-evaluates whenever the phase, user or store owner changes, and first() takes
        // the first non-null result. For example, Authenticated with user "u1" while the store
        // owner is still "u0" maps to null, so the function keeps waiting.
        val settled =
            combine(
                environment.auth.phase,
                environment.auth.user,
                environment.recordingStore.activeUserId,
            ) { phase, sessionUser, storeOwner ->
                when (phase) {
                    AuthSession.Phase.Loading -> null
                    AuthSession.Phase.Guest -> phase
                    AuthSession.Phase.Authenticated ->
                        if (sessionUser != null && storeOwner == sessionUser.id) phase else null
                }
            }.filterNotNull().first()
        // For Authenticated the function just returns, and the caller then re-checks ownership
        // itself.
        if (settled == AuthSession.Phase.Guest) endSession()
    }

    public fun onPageHidden() { // Pause playback and polling.
        // Cancelling here stops a starter that is still waiting or loading from filling the page
        // after it is hidden.
        startJob?.cancel()
        startJob = null
        model.stopPolling()
        player.pause()
    }

    public fun reload() {
        // Unlike onPageVisible, this neither waits for a settled session nor checks ownership.
        viewModelScope.launch { model.load() }
    }

    public fun startPollingIfNeeded(): Unit = model.startPollingIfNeeded()

    private suspend fun preparePlayback(): Boolean {
        // Audio that is already loaded skips the connectivity and ownership checks entirely.
        if (player.state.value.isLoaded) return true
        val owner = currentOwner
        // A session can end or switch accounts while the audio loads. Re-check ownership after the load
        // and stop audio that no longer belongs to the active user.
        if (_isPreparingAudio.value || !environment.connectivity.isOnline.value || !isActiveOwner(owner)) {
            return false
        }
        // The flag is set before the first suspending call, so an overlapping caller sees it and
        // returns false.
        _isPreparingAudio.value = true
        _audioUnavailable.value = false
        try {
            val request = model.playbackRequest()
            if (request == null) {
                _audioUnavailable.value = true
                return false
            }
            player.load(request)
            if (!isActiveOwner(owner)) {
                player.stop()
                return false
            }
            val loaded = player.state.value.isLoaded
            // A load that finishes without a loaded player is reported as unavailable audio.
            _audioUnavailable.value = !loaded
            return loaded
        } finally {
            // Runs on every exit, including a null request, lost ownership, an exception or
            // cancellation.
            _isPreparingAudio.value = false
        }
    }

    public fun togglePlayback() {
        viewModelScope.launch {
            if (preparePlayback()) player.toggle()
        }
    }

    /**
     * onDone runs in finally, so the caller is notified even when preparation fails or throws.
     */
    public fun seek(positionMs: Long, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                if (preparePlayback()) player.seekTo(positionMs)
            } finally {
                onDone()
            }
        }
    }

    public fun skip(deltaMs: Long) {
        viewModelScope.launch {
            if (preparePlayback()) player.skipBy(deltaMs)
        }
    }

    public fun cycleRate() {
        val rates = AudioPlayer.PLAYBACK_RATES
        // indexOf gives -1 for a rate not in the list, and (-1 + 1) % size selects the first rate.
        // With four rates, index 3 wraps to 0.
        val index = rates.indexOf(player.state.value.playbackRate)
        player.setPlaybackRate(rates[(index + 1) % rates.size])
    }

    /**
     * Unlike preparePlayback, this starts playback after seeking, and an offline or busy state
     * leaves audioUnavailable untouched.
     */
    public fun playSource(startMs: Long) {
        viewModelScope.launch { // Loads audio on demand before seeking.
            val owner = currentOwner
            if (!isActiveOwner(owner) || !environment.connectivity.isOnline.value || _isPreparingAudio.value) return@launch
            if (!player.state.value.isLoaded) {
                _isPreparingAudio.value = true
                try {
                    val request = model.playbackRequest()
                    if (request == null) {
                        _audioUnavailable.value = true
                        return@launch
                    }
                    player.load(request)
                } finally {
                    _isPreparingAudio.value = false
                }
            }
            // Ownership is re-checked even when audio was already loaded, since the earlier check
            // came before the suspended load.
            if (!isActiveOwner(owner)) {
                player.stop()
                return@launch
            }
            val loaded = player.state.value.isLoaded
            _audioUnavailable.value = !loaded
            if (loaded) {
                player.seekTo(startMs)
                // Toggling only while paused means a source tap never pauses running playback.
                if (!player.state.value.isPlaying) {
                    player.toggle()
                }
            }
        }
    }

    public fun resummarize() {
        viewModelScope.launch { model.resummarize() }
    }
    public fun retryTranscription() {
        viewModelScope.launch { model.retryTranscription() }
    }
    public fun loadMoreTranscript() {
        viewModelScope.launch { model.loadNextTranscriptPage() }
    }
    public fun revealSource(node: SummaryMindMapNode) {
        viewModelScope.launch { model.revealSource(node) }
    }
    public fun startManualProcessing() {
        viewModelScope.launch { model.startManualProcessing() }
    }
    public fun retryManualProcessing() {
        // The failure is cleared first so that the retry starts from a clean submission state.
        model.clearManualSubmissionFailure()
        startManualProcessing()
    }

    public fun track(item: GeneratedActionItem) {
        // The key comes from the item's text, so two items with equal text share one in-flight
        // slot.
        val key = TrackActionItemRequest.stableKey(item.text)
        // Skip items whose tracking is already in flight.
        if (key in _trackingKeys.value) return
        _trackingKeys.update { it + key }
        viewModelScope.launch {
            try {
                // The memo store is refreshed only when the model reports that tracking succeeded.
                if (model.track(item)) {
                    try {
                        environment.memoStore.refresh()
                    } catch (throwable: CancellationException) {
                        throw throwable
                    } catch (_: Exception) {
                        // Refresh failures are ignored.
                    }
                }
            } finally {
                // Releases the key after success, failure or cancellation, so the item can be
                // tracked again.
                _trackingKeys.update { it - key }
            }
        }
    }

    /** Tears down audio and clears this screen's state after the session ends.
     * Reloading is left to [onPageVisible] and [reload]. */
    internal fun endSession() {
        // Cancel the page-visible starter so it can't load after this teardown.
        startJob?.cancel()
        startJob = null
        // Audio stops and model data is cleared before the flows reset; sessionEnded is raised
        // last.
        player.stop()
        model.clearForSessionEnd()
        _isPreparingAudio.value = false
        _audioUnavailable.value = false
        _trackingKeys.value = emptySet()
        _markedSeconds.value = emptyList()
        _sessionEnded.value = true
    }

    override fun onCleared() {
        // The framework cancels viewModelScope itself, so this only stops polling and releases the
        // player.
        model.stopPolling()
        player.release()
        // `audioClient` belongs to this screen alone.
        audioClient.dispatcher.executorService.shutdown()
        audioClient.connectionPool.evictAll()
    }
}
