package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.SentCode
import ai.ralvolia.appcore.authErrorCode
import ai.ralvolia.appcore.retryAfterSeconds
import ai.ralvolia.designsystem.CODE_DIGITS
import ai.ralvolia.designsystem.codeDigits
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The email-verification flow as observable Compose state: send the 6-digit code,
 * wait, verify. Driven by the injected [backend]. A `rate_limited` send failure
 * after a code was already sent keeps the code phase and waits for the server's
 * retry-after time (60 s when none is given).
 *
 * Auto-submits the 6th digit; resend becomes available at 0 s; the code expires.
 */
internal class EmailVerificationState(
    private val backend: EmailVerificationBackend,
    private val scope: CoroutineScope,
    private val words: (Throwable) -> String,
    private val locale: String,
    /** The address the confirmation code is sent to. */
    val email: String,
    /** Wall-clock source in milliseconds, injectable for [SentCode] timing. */
    private val clock: () -> Long = System::currentTimeMillis,
) {
    var phase: VerifyEmailPhase by mutableStateOf(VerifyEmailPhase.Idle)
        private set
    var code: String by mutableStateOf("")
        private set
    var isVerifying: Boolean by mutableStateOf(false)
        private set
    var isResending: Boolean by mutableStateOf(false)
        private set

    /** Seconds until resend is available (0 → resend available). */
    var resendSeconds: Int by mutableIntStateOf(0)
        private set

    /** True once the code has expired; edits to the code are then ignored. */
    var codeExpired: Boolean by mutableStateOf(false)
        private set

    /** True right after a successful resend, until the next verify attempt or resend. */
    var codeResent: Boolean by mutableStateOf(false)
        private set

    /**
     * Inline error text for send / verify / resend failures, produced by the
     * injected [words].
     */
    var errorMessage: String? by mutableStateOf(null)
        private set

    private var sent: SentCode? = null
    private var ticker: Job? = null

    /** Sends the first code unless one was already sent or an error is showing. */
    fun start() {
        // This guard keeps a repeated start() from re-sending, and leaves a failed send for the
        // user to retry.
        if (phase == VerifyEmailPhase.Idle && sent == null && errorMessage == null) send()
    }

    /** Send a confirmation code via the backend. */
    fun send() {
        if (phase == VerifyEmailPhase.Sending || phase == VerifyEmailPhase.Done) return

        phase = VerifyEmailPhase.Sending
        errorMessage = null
        scope.launch {
            try {
                backend.sendCode(email, locale)
                sent = SentCode.sent(email, clock())
                startTicker()
                phase = VerifyEmailPhase.Code
            } catch (throwable: CancellationException) {
                // Cancellation must propagate so the coroutine stops, rather than being shown as a
                // send failure.
                throw throwable
            } catch (failure: Exception) {
                val waitSeconds = failure.retryAfterSeconds
                // Keeps the code phase only when a code already exists to type. If the first send
                // is rate-limited there is nothing to verify, so the flow falls back to Idle.
                if (failure.authErrorCode == "rate_limited" && sent != null) {
                    sent = sent!!.waiting(waitSeconds ?: SentCode.RESEND_SECONDS, clock())
                    startTicker()
                    phase = VerifyEmailPhase.Code
                } else {
                    phase = VerifyEmailPhase.Idle
                }
                errorMessage = words(failure)
            }
        }
    }

    /**
     * Sanitizes the input to digits and auto-submits the 6th. Edits are ignored
     * outside the code phase, while verifying, or once expired; any real change
     * clears the stale error.
     */
    fun updateCode(value: String) {
        if (phase != VerifyEmailPhase.Code || isVerifying || codeExpired) return
        val clean = codeDigits(value)
        // Unchanged digits, such as a typed non-digit, neither clear the error nor re-submit.
        if (clean == code) return
        code = clean
        errorMessage = null
        if (clean.length == CODE_DIGITS) verify()
    }

    /** Resend a fresh code once the countdown hits 0. */
    fun resend() {
        if (phase != VerifyEmailPhase.Code || isVerifying || isResending) return
        // Refreshes resendSeconds from the clock first, since the ticker may have stopped or lag
        // by up to a second.
        tick()
        if (resendSeconds > 0) return

        isResending = true
        errorMessage = null
        codeResent = false
        code = ""
        scope.launch {
            try {
                backend.sendCode(email, locale)
                sent = SentCode.sent(email, clock())
                startTicker()
                codeResent = true
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (failure: Exception) {
                // Without a retry-after the old timing stays, and resend stays available.
                failure.retryAfterSeconds?.let {
                    sent = sent?.waiting(it, clock())
                    startTicker()
                }
                errorMessage = words(failure)
            } finally {
                isResending = false
            }
        }
    }

    /**
     * Submits the typed code; the field is cleared regardless of outcome. On a
     * dead-code error the code is marked dead and ticked so resend shows
     * immediately.
     */
    private fun verify() {
        // Captured before launching because code is cleared during the attempt.
        val digits = code
        isVerifying = true
        codeResent = false
        scope.launch {
            try {
                backend.verify(digits)
                code = ""
                // The countdown stops once verification succeeds.
                ticker?.cancel()
                sent = null
                phase = VerifyEmailPhase.Done
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (failure: Exception) {
                code = ""
                // The immediate tick publishes the dead state now instead of waiting for the next
                // ticker second.
                if (failure.authErrorCode in SentCode.DEAD_CODES) {
                    sent = sent?.copy(refused = true)
                    tick()
                }
                errorMessage = words(failure)
            } finally {
                isVerifying = false
            }
        }
    }

    /** Clear the typed digits. */
    fun clearCode() {
        code = ""
    }

    /**
     * Saveable form of the phase and the sent code. `Sending` is transient and
     * stored as `Idle`.
     */
    fun snapshot(): List<Any?> = arrayListOf(
        if (phase == VerifyEmailPhase.Sending) VerifyEmailPhase.Idle.name else phase.name,
        sent?.toList()?.let { ArrayList(it) },
    )

    /**
     * Re-seed from [snapshot]. Unknown phase names and a `Code` phase without a
     * [SentCode] fall back to `Idle`, then the countdown ticker is re-armed.
     */
    fun restore(values: List<Any?>) {
        val restored = runCatching {
            VerifyEmailPhase.valueOf(values[0] as String)
        }.getOrDefault(VerifyEmailPhase.Idle)
        sent = SentCode.fromList(values.getOrNull(1) as List<*>?)
        // A Code phase without a SentCode would have no timing to count down, so it falls back to
        // Idle.
        phase = if (restored == VerifyEmailPhase.Code && sent == null) {
            VerifyEmailPhase.Idle
        } else {
            restored
        }
        startTicker()
    }

    private fun tick() {
        val now = clock()
        resendSeconds = sent?.resendSeconds(now) ?: 0
        codeExpired = sent?.isExpired(now) ?: false
    }

    private fun startTicker() {
        // Cancelling first prevents two loops from ticking the same state.
        ticker?.cancel()
        tick()
        // When no timer is running, tick() has already set the final values, so no loop is needed.
        if (sent?.isRunning(clock()) != true) return
        ticker = scope.launch {
            while (sent?.isRunning(clock()) == true) {
                delay(1_000)
                tick()
            }
            // One last tick publishes the state that ended the loop, including sent becoming null.
            tick()
        }
    }
}
