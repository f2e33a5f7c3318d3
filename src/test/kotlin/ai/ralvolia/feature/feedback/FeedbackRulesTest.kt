/*
 * Checks the limits that FeedbackStore and FeedbackImageProcessor put on a report before anything
 * is queued or decoded. The first test builds the live AppEnvironment against BackendStandIn and
 * signs in with an email code. It then idles the main looper until the store has an active user,
 * and only then submits invalid reports and checks each refusal's kind. The second test hands the
 * image processor an oversized file Uri.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.FeedbackStore
import ai.ralvolia.appcore.FeedbackStoreError
import ai.ralvolia.network.models.EmailCodeScene
import ai.ralvolia.stubs.backend.BackendStandIn
import ai.ralvolia.stubs.keystore.AndroidKeyStoreProvider
import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules a report must meet before it is queued, and the picked image size the composer refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedbackRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aBlankDescriptionOrAnOversizedScreenshotIsRefusedBeforeQueueing() {
        BackendStandIn.start()
        AndroidKeyStoreProvider.install()
        val env = AppEnvironment.live(app)
        val email = "feedback-rules-${System.nanoTime()}@ralvolia.example"
        runBlocking {
            env.auth.sendEmailCode(email, EmailCodeScene.Login, "en")
            env.auth.loginWithEmailCode(email, BackendStandIn.lastEmailCode(email)!!)
        }
        // Idles the main looper until activeUserId is set, so work queued on it has run before the
        // refusals are checked.
        while (env.feedbackStore.activeUserId.value == null) shadowOf(Looper.getMainLooper()).idle()
        // Returns the error that submit throws. The cast fails the test if submit succeeds or
        // throws another type.
        fun refusal(description: String, screenshot: ByteArray?) = runBlocking {
            runCatching { env.feedbackStore.submit(description, screenshot, null, false) }.exceptionOrNull() as FeedbackStoreError
        }
        assertEquals(FeedbackStoreError.Kind.INVALID_DESCRIPTION, refusal("   ", null).kind)
        // A description of only spaces, and one a single scalar over MAX_DESCRIPTION_SCALARS, are
        // both INVALID_DESCRIPTION.
        assertEquals(FeedbackStoreError.Kind.INVALID_DESCRIPTION, refusal("x".repeat(FeedbackStore.MAX_DESCRIPTION_SCALARS + 1), null).kind)
        // A screenshot one byte over MAX_SCREENSHOT_BYTES.
        assertEquals(FeedbackStoreError.Kind.SCREENSHOT_TOO_LARGE, refusal("Too big", ByteArray(FeedbackStore.MAX_SCREENSHOT_BYTES + 1)).kind)
        // None of the refused reports reached the pending queue.
        assertTrue(env.feedbackStore.pending.value.isEmpty())
    }

    @Test
    fun aPickedFileAbove20MbIsRefusedBeforeDecoding() {
        // Writes the bytes to a temp file and returns its file Uri.
        fun picked(bytes: ByteArray) = Uri.fromFile(File.createTempFile("picked", ".jpg").apply { writeBytes(bytes) })
        val mode = FeedbackImageProcessor.Mode.ATTACHMENT
        // 20 * 1024 * 1024 + 1 = 20,971,521 zero bytes, which are not an image, so SourceTooLarge
        // has to come from the size check before any decode.
        assertEquals(ImageResult.SourceTooLarge, FeedbackImageProcessor.loadAndProcess(app, picked(ByteArray(20 * 1024 * 1024 + 1)), mode))
    }
}
