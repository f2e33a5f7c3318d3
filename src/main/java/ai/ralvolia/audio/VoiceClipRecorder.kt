package ai.ralvolia.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Records a voice clip to an m4a file in [outputDirectory].
 *
 * [hasPermission] must be true before [start]; the caller owns the permission request.
 */
class VoiceClipRecorder(
    private val context: Context,
    private val outputDirectory: File,
    private val scope: CoroutineScope,
    private val maxDuration: Duration = MAX_DURATION,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val wallClockMs: () -> Long = { System.currentTimeMillis() },
    private val mediaRecorderFactory: (Context) -> MediaRecorder = ::newMediaRecorder,
    private val tickInterval: Duration = TICK_INTERVAL,
) {
    private val _state = MutableStateFlow(VoiceClipRecorderState())
    val state: StateFlow<VoiceClipRecorderState> = _state.asStateFlow()

    /** The last clip that was finalized successfully; null after [clearFinishedClip]/[cancel]. */
    private val _finishedClip = MutableStateFlow<VoiceClip?>(null)
    val finishedClip: StateFlow<VoiceClip?> = _finishedClip.asStateFlow()

    /**
     * Why the last recording failed: a [start] call that threw, or
     * [VoiceClipRecorderException.NoAudioCaptured] when a stop produced nothing usable.
     * Cleared on the next successful [start].
     */
    private val _lastError = MutableStateFlow<VoiceClipRecorderException?>(null)
    val lastError: StateFlow<VoiceClipRecorderException?> = _lastError.asStateFlow()

    // The running MediaRecorder, its output file and when it started; these exist only while a
    // recording is in progress.
    private var currentFile: File? = null
    private var recorder: MediaRecorder? = null
    private var startMark: TimeMark? = null

    /**
     * Wall-clock reading captured at the same moment as [startMark]; becomes
     * [VoiceClip.recordedAtEpochMs].
     */
    private var startedAtEpochMs: Long = 0L
    private var tickJob: Job? = null

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Begins recording to a fresh file, or does nothing if a recording is already in progress.
     * Creates [outputDirectory] if it is missing.
     *
     * @throws VoiceClipRecorderException.PermissionDenied if [hasPermission] is false and this
     *   call records the same exception in [lastError] before throwing.
     * @throws VoiceClipRecorderException.FailedToStart if MediaRecorder couldn't be prepared or
     *   started (for example, another app already holds the microphone) and this call records
     *   the same exception in [lastError] before throwing.
     */
    fun start() {
        // A second start while recording is a no-op: no new file, no error, and lastError is left
        // as is.
        if (_state.value.isRecording) return
        if (!hasPermission()) {
            val exception = VoiceClipRecorderException.PermissionDenied()
            _lastError.value = exception
            throw exception
        }

        // The mkdirs result is ignored; if the directory can't be made, the failure shows up when
        // MediaRecorder opens the file, inside the catch below.
        outputDirectory.mkdirs()
        val file = File(outputDirectory, "voice-${UUID.randomUUID()}.m4a")

        val mediaRecorder = mediaRecorderFactory(context)
        try {
            // MediaRecorder requires this order: source, then output format, then encoder and file
            // settings, all before prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 16 kHz mono AAC at 48 kbps is 6,000 bytes per second, so a 10-minute clip is about
            // 3.6 MB.
            mediaRecorder.setAudioSamplingRate(SAMPLE_RATE_HZ)
            mediaRecorder.setAudioChannels(CHANNELS)
            mediaRecorder.setAudioEncodingBitRate(BIT_RATE)
            mediaRecorder.setOutputFile(file.path)
            // A MediaRecorder error ends the recording as interrupted, keeping what was captured.
            mediaRecorder.setOnErrorListener { _, _, _ ->
                finalize(interrupted = true)
            }
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            // Intentionally broad: any failure here is treated as a recording that never
            // started, so we clean up and record it the same way.
            mediaRecorder.release()
            file.delete()
            val exception = VoiceClipRecorderException.FailedToStart(e)
            _lastError.value = exception
            throw exception
        }

        // Fields are set only after start succeeded, so a failed start leaves no stale recorder or
        // file behind.
        recorder = mediaRecorder
        currentFile = file
        // Taken back to back: the mark gives the duration, the wall clock the recording time.
        startMark = timeSource.markNow()
        startedAtEpochMs = wallClockMs()
        _lastError.value = null
        _state.value = VoiceClipRecorderState(isRecording = true)
        startTicking()
    }

    /**
     * Stops an in-progress recording and returns the saved clip, or null when nothing is
     * recording or nothing was actually captured (an empty or missing file, or zero duration).
     */
    fun stop(): VoiceClip? = finalize(interrupted = false)

    /**
     * Stops and discards the current recording, and deletes any already-finished clip
     * [finishedClip] is still holding onto. Safe to call when nothing is recording or no clip
     * is held.
     */
    fun cancel() {
        val current = currentFile
        val finished = _finishedClip.value
        val toDelete = listOfNotNull(current, finished?.file)
        recorder?.let { stopQuietly(it) }
        reset()
        _finishedClip.value = null
        for (file in toDelete) file.delete()
    }

    /** Clears [finishedClip] without deleting its file. */
    fun clearFinishedClip() {
        _finishedClip.value = null
    }

    private fun finalize(interrupted: Boolean): VoiceClip? {
        val mediaRecorder = recorder
        val file = currentFile
        // A repeated stop or finalize lands here and returns null; reset keeps the state idle.
        if (!_state.value.isRecording || mediaRecorder == null || file == null) {
            reset()
            return null
        }

        val mark = startMark
        // Elapsed time is read before stopping, so the time stop() takes is not counted. A missing
        // mark gives 0, which counts as no capture unless interrupted.
        val durationMs = mark?.elapsedNow()?.inWholeMilliseconds ?: 0L
        val stopSucceeded = stopQuietly(mediaRecorder)
        val recordedAtEpochMs = startedAtEpochMs
        // Reset runs before the file checks so the state turns idle even when the clip is
        // discarded. When called from the tick loop, this cancels that same job, which breaks
        // right after.
        reset()

        // stop() throws if it's called immediately after start() before any audio is captured.
        // An interrupted stop comes from a MediaRecorder error; the file is still kept so a valid
        // partial recording isn't thrown away. Otherwise a failed stop, an empty file or zero
        // duration means nothing useful was captured.
        if ((!stopSucceeded || file.length() <= 0L || durationMs <= 0L) && !interrupted) {
            file.delete()
            _lastError.value = VoiceClipRecorderException.NoAudioCaptured()
            return null
        }

        // Catches an empty or missing file MediaRecorder may leave behind for an interrupted
        // recording, rather than handing back an unplayable clip.
        if (!file.exists() || file.length() == 0L) {
            file.delete()
            return null
        }

        val clip = VoiceClip(
            id = UUID.randomUUID(),
            file = file,
            durationMs = durationMs,
            recordedAtEpochMs = recordedAtEpochMs,
            interrupted = interrupted,
        )
        _finishedClip.value = clip
        return clip
    }

    /**
     * Calls [MediaRecorder.stop] and [MediaRecorder.release], swallowing the recoverable failure
     * of stopping immediately after start, before any data was captured, which throws
     * [RuntimeException] (see [finalize]). Release is still done so the native resources
     * don't leak. Returns false if stop() had to be swallowed, so the caller can tell a real
     * capture from an empty/aborted one.
     */
    private fun stopQuietly(mediaRecorder: MediaRecorder): Boolean {
        var stopped = true
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // Expected when recording stops before any data was captured.
            stopped = false
        }
        // Release runs whether or not stop threw; the instance can't be reused, so a new one is
        // made per start.
        mediaRecorder.release()
        return stopped
    }

    private fun reset() {
        tickJob?.cancel()
        tickJob = null
        recorder = null
        currentFile = null
        startMark = null
        _state.value = VoiceClipRecorderState()
    }

    private fun startTicking() {
        // Cancels any earlier loop so only one loop updates elapsed and checks the limit.
        tickJob?.cancel()
        tickJob = scope.launch {
            while (isActive) {
                // Delay comes first, so the first elapsed update arrives one interval (200 ms by
                // default) after start.
                delay(tickInterval)
                // A null mark means reset already ran; the loop ends.
                val mark = startMark ?: return@launch
                val elapsed = mark.elapsedNow()
                _state.value = _state.value.copy(elapsed = elapsed)
                // The limit is checked once per tick, so a 10-minute limit with 200 ms ticks stops
                // between 10:00.0 and about 10:00.2.
                if (elapsed >= maxDuration) {
                    finalize(interrupted = false)
                    break
                }
            }
        }
    }

    companion object {
        val MAX_DURATION: Duration = 10.minutes

        /** How often [tickJob] updates the elapsed time and checks the duration limit. */
        internal val TICK_INTERVAL: Duration = 200.milliseconds

        const val SAMPLE_RATE_HZ = 16_000
        const val CHANNELS = 1
        const val BIT_RATE = 48_000
    }
}

/**
 * Constructs a [MediaRecorder]: with a [Context] on API 31+, where that constructor exists, and with
 * the bare constructor below API 31.
 */
private fun newMediaRecorder(context: Context): MediaRecorder {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return MediaRecorder(context)
    // The bare constructor is deprecated from API 31 but is the only one available below it.
    @Suppress("DEPRECATION")
    return MediaRecorder()
}
