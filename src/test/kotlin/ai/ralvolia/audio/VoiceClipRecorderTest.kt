package ai.ralvolia.audio

import ai.ralvolia.stubs.microphone.MicrophoneShadow
import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The voice capture the to-do and idea tabs use, on the microphone stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [MicrophoneShadow::class])
class VoiceClipRecorderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The recorder's Main scope is cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val directory = File(app.cacheDir, "todo-voice")
    private val recorder = VoiceClipRecorder(app, directory, scope)

    @After
    fun stop() = scope.cancel()

    @Test
    fun recordsAClipWithPermissionAndRefusesWithout() {
        // runCatching catches the exception so the test can check its type.
        assertTrue(runCatching { recorder.start() }.exceptionOrNull() is VoiceClipRecorderException.PermissionDenied)
        assertFalse(recorder.state.value.isRecording)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        recorder.start()
        assertTrue(recorder.state.value.isRecording)
        // The pause lets audio arrive, so the clip has a duration above zero.
        Thread.sleep(120)
        val clip = recorder.stop()!!
        assertEquals(clip, recorder.finishedClip.value)
        // The clip must have a positive duration, a file longer than 44 bytes and that file in the
        // configured directory.
        assertTrue(clip.durationMs > 0 && clip.file.length() > 44)
        assertEquals(directory, clip.file.parentFile)
        // A second stop has nothing to finish.
        assertNull(recorder.stop())
        // cancel after stop also deletes the finished clip's file.
        recorder.cancel()
        assertFalse(clip.file.exists())
    }
}
