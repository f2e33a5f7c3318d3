/*
 * Plays one HTTP audio stream at a time through an ExoPlayer and publishes playback status as a
 * StateFlow. load releases any previous player, builds a new one that carries the request's
 * headers, and suspends until the listener reports READY (true) or an error or stop ends the wait
 * (false). A generation counter, raised by every load and stop, lets a load that has been
 * superseded skip its cleanup. While playWhenReady is true, a coroutine in the given scope copies
 * the player position into the state every tickIntervalMs; pausing, ending and stopping cancel it.
 */
package ai.ralvolia.audio

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class AudioPlayer(
    private val context: Context,
    private val scope: CoroutineScope,
    private val callFactory: Call.Factory = OkHttpClient(),
    private val playerBuilder: (Context) -> ExoPlayer.Builder = { ExoPlayer.Builder(it) },
    private val tickIntervalMs: Long = TICK_INTERVAL_MS
) {
    // Changed only inside this class, always through update.
    private val _state = MutableStateFlow(AudioPlayerState())
    val state: StateFlow<AudioPlayerState> = _state.asStateFlow()

    private var player: ExoPlayer? = null
    private var tickJob: Job? = null
    // Set only by release and never cleared, so every later load returns false.
    private var released = false
    // Awaited by the load in progress: completed true on READY, and false on error or stop.
    private var pendingLoad: CompletableDeferred<Boolean>? = null
    private var loadGeneration = 0L

    // Null before the first load and after stop or an error.
    internal val exoPlayer: ExoPlayer?
        get() = player

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Ignores callbacks while no player is held.
            val current = player ?: return
            when (playbackState) {
                Player.STATE_READY -> {
                    // An unset or non-positive duration is stored as 0, which play and seekTo
                    // treat as unknown.
                    val durationMs = current.duration
                        .takeIf { it != C.TIME_UNSET && it > 0L }
                        ?: 0L
                    _state.update {
                        it.copy(isLoaded = true, isBuffering = false, durationMs = durationMs, error = null)
                    }
                    // Completing an already completed deferred has no effect, so a repeated READY
                    // after rebuffering does not matter.
                    pendingLoad?.complete(true)
                }

                Player.STATE_ENDED -> {
                    // This fires onPlayWhenReadyChanged(false), and the position is pinned to the
                    // duration so that play restarts from 0.
                    current.playWhenReady = false
                    stopTicking()
                    _state.update {
                        it.copy(
                            isPlaying = false,
                            isBuffering = false,
                            positionMs = it.durationMs.takeIf { duration -> duration > 0L }
                                ?: current.currentPosition
                        )
                    }
                }

                // Only rebuffering after the first READY counts as buffering; buffering before it
                // leaves isBuffering false.
                Player.STATE_BUFFERING -> _state.update { it.copy(isBuffering = it.isLoaded) }
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // isPlaying mirrors playWhenReady, so it stays true while the player rebuffers.
            _state.update { it.copy(isPlaying = playWhenReady) }
            if (playWhenReady) {
                startTicking()
            } else {
                stopTicking()
                // Captures the last position once polling has stopped.
                refreshPosition()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // httpStatus is null for failures that are not HTTP response errors.
            val playbackError = AudioPlayerError(error.httpStatus(), error.errorCodeName)
            pendingLoad?.complete(false)
            pendingLoad = null
            stop()
            // The error is set after stop because stop resets the whole state.
            _state.update { it.copy(error = playbackError) }
        }
    }

    suspend fun load(request: Request): Boolean {
        // Fails any load still in flight with false and frees the old player.
        stop()
        if (released) return false

        val authorizationHeader = request.header("Authorization")
        // A request without a non-blank Authorization header is rejected before any player is
        // built.
        if (authorizationHeader.isNullOrBlank()) return false

        // Example: with the counter at 0, stop raises it to 1 and this load takes 2. A second
        // load's stop makes it 3 and takes 4, so the first load's finally sees 2 ≠ 4 and leaves
        // the second load's state alone.
        val generation = ++loadGeneration
        val completion = CompletableDeferred<Boolean>()
        pendingLoad = completion
        val newPlayer = buildPlayer()
        player = newPlayer
        newPlayer.setMediaSource(mediaSource(request))
        newPlayer.prepare()
        return try {
            completion.await()
        } finally {
            // Only clean up if no newer load or stop has happened in the meantime.
            if (generation == loadGeneration) {
                pendingLoad = null
                // Reached when the await was cancelled, so the half-prepared player is torn down.
                if (!completion.isCompleted) stop()
            }
        }
    }

    fun toggle() {
        if (state.value.isPlaying) pause() else play()
    }

    fun play() {
        val current = player ?: return
        if (!state.value.isLoaded) return
        // Rewinds when playback has ended, or when a seek left the position at the known duration.
        if (
            current.playbackState == Player.STATE_ENDED ||
            (state.value.durationMs > 0L && state.value.positionMs >= state.value.durationMs)
        ) {
            current.seekTo(0L)
            _state.update { it.copy(positionMs = 0L) }
        }
        current.playWhenReady = true
    }

    fun pause() {
        val current = player ?: return
        current.playWhenReady = false
        refreshPosition()
    }

    fun seekTo(positionMs: Long) {
        val current = player ?: return
        if (!state.value.isLoaded) return
        val currentState = state.value
        // Example: with a duration of 60000, seekTo(75000) clamps to 60000 and pauses. If the
        // duration is unknown, only negative positions are clamped.
        val safePosition = positionMs.coerceIn(
            0L,
            currentState.durationMs.takeIf { it > 0L } ?: Long.MAX_VALUE
        )
        if (currentState.durationMs > 0L && safePosition >= currentState.durationMs) {
            current.playWhenReady = false
        }
        current.seekTo(safePosition)
        // Updated at once so the UI does not wait for the next poll.
        _state.update { it.copy(positionMs = safePosition) }
    }

    fun skipBy(deltaMs: Long) {
        seekTo(state.value.positionMs + deltaMs)
    }

    fun setPlaybackRate(rate: Float) {
        // Rejects NaN, infinity and rates outside 0.5–2. The rate is kept even with no player, and
        // buildPlayer applies it.
        if (!rate.isFinite() || rate !in MIN_RATE..MAX_RATE) return
        _state.update { it.copy(playbackRate = rate) }
        player?.playbackParameters = PlaybackParameters(rate)
    }

    fun stop() {
        // Invalidates the running load's generation so that its finally block does not clean up
        // again.
        loadGeneration++
        pendingLoad?.complete(false)
        pendingLoad = null
        stopTicking()
        player?.apply {
            // The listener is removed before release so that callbacks during teardown are not
            // handled.
            removeListener(listener)
            release()
        }
        player = null
        // Keeps only the chosen playback rate and resets every other field.
        _state.update { AudioPlayerState(playbackRate = it.playbackRate) }
    }

    fun release() {
        released = true
        stop()
    }

    private fun buildPlayer(): ExoPlayer {
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        return playerBuilder(context)
            .setAudioAttributes(attributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply {
                playbackParameters = PlaybackParameters(state.value.playbackRate)
                addListener(listener)
            }
    }

    private fun mediaSource(request: Request): MediaSource {
        // Converting to a map keeps only the last value of a repeated header name.
        val headers = request.headers.toMap().toMutableMap()
        // Cache-Control from the caller is kept whatever its case; otherwise no-store is added.
        val hasCacheControl = headers.keys.any { it.equals("Cache-Control", ignoreCase = true) }
        if (!hasCacheControl) {
            headers["Cache-Control"] = "no-store"
        }
        // These headers, including Authorization, go on every HTTP request the data source makes.
        val dataSourceFactory = OkHttpDataSource.Factory(callFactory)
            .setDefaultRequestProperties(headers)
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(NoHttpStatusRetryPolicy)
            .createMediaSource(MediaItem.fromUri(request.url.toString()))
    }

    private fun startTicking() {
        // Cancels any earlier loop so that only one poller runs.
        tickJob?.cancel()
        tickJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first update arrives one interval after play
                // starts.
                delay(tickIntervalMs)
                refreshPosition()
            }
        }
    }

    private fun stopTicking() {
        tickJob?.cancel()
        tickJob = null
    }

    private fun refreshPosition() {
        val current = player ?: return
        // Skipped after the end so that the pinned end position stays.
        if (current.playbackState == Player.STATE_ENDED) return
        _state.update { it.copy(positionMs = current.currentPosition) }
    }

    companion object {
        const val TICK_INTERVAL_MS = 200L
        const val SKIP_INTERVAL_MS = 15_000L
        val PLAYBACK_RATES = listOf(1f, 1.25f, 1.5f)

        /**
         * Inclusive bounds checked by setPlaybackRate.
         */
        private const val MIN_RATE = 0.5f
        private const val MAX_RATE = 2f
    }
}
