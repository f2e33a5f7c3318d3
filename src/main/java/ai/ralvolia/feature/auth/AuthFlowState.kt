package ai.ralvolia.feature.auth

import ai.ralvolia.appcore.SentCode
import ai.ralvolia.appcore.authErrorCode
import ai.ralvolia.appcore.retryAfterSeconds
import ai.ralvolia.designsystem.CODE_DIGITS
import ai.ralvolia.designsystem.codeDigits
import ai.ralvolia.network.models.EmailCodeScene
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
 * Observable state holder for the log-in / sign-up flow: the step stack, every
 * input, the resend clock and the in-flight calls.
 *
 *  - **Inputs** survive step moves; only what leaves with a step (a code or
 *    password) is cleared, never the email or display name.
 *  - **Resend** is derived from the send-times in [SentCode] on every tick.
 *  - **Process death** is covered by [snapshot]/[restore]: only typed email,
 *    display name and send-times travel there, never a password or a code.
 */
internal class AuthFlowState(
    private val backend: AuthFlowBackend,
    private val scope: CoroutineScope,
    private val words: AuthErrorWords,
    private val locale: String,
    initialEmail: String = "",
    private val clock: () -> Long = System::currentTimeMillis,
) {
    enum class Step { Entry, Code, Password, NewAccount, ForgotEmail, ResetCode, NewPassword }

    var stack by mutableStateOf(listOf(Step.Entry))
        private set
    /**
     * The stack is never empty. pop keeps at least one entry, popTo keeps the match, and restore
     * and verifyCode always assign a non-empty list.
     */
    val step: Step get() = stack.last()

    // --- Inputs (survive stack moves; cleared only when they no longer fit) ---

    var email by mutableStateOf(initialEmail)
        private set

    /** The code as typed, reduced by [codeDigits]. */
    var code by mutableStateOf("")
        private set

    var password by mutableStateOf("")
        private set

    /** The repeat field behind a new password. */
    var passwordConfirmation by mutableStateOf("")
        private set

    var displayName by mutableStateOf("")
        private set

    var isPasswordVisible by mutableStateOf(false)
        private set

    // --- Async state ---

    /** Network call in flight; most actions are ignored while it is set. */
    var isBusy by mutableStateOf(false)
        private set

    /** True while a resend is in flight. */
    var isResending by mutableStateOf(false)
        private set

    /** Whole seconds left before "Send again" unlocks, recomputed on every tick. */
    var resendSeconds by mutableIntStateOf(0)
        private set

    /** Why the last action failed, already put in words the person can act on. */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** True once the current scene's code has expired. */
    var codeExpired by mutableStateOf(false)
        private set

    /** Set after a resend has gone out successfully. */
    var codeResent by mutableStateOf(false)
        private set

    private var ticker: Job? = null
    /**
     * Always replaced with a new map, never changed in place.
     */
    private var sent: Map<EmailCodeScene, SentCode> = emptyMap()

    /**
     * Why the password step is showing when the backend refused the code with
     * `password_required`. Cleared when leaving the password step.
     */
    var passwordNotice by mutableStateOf<String?>(null)
        private set

    /** True once the flow is done. */
    var isFinished by mutableStateOf(false)
        private set

    /** True while a login code is being verified. */
    private var isVerifyingLogin by mutableStateOf(false)

    /** Whether the flow must stay open: while a code is being verified or on the new-account step. */
    val holdsOpen: Boolean get() = isVerifyingLogin || step == Step.NewAccount

    /** The scene whose code the current step is waiting on. */
    private val currentScene: EmailCodeScene
        get() = when (step) {
            Step.ForgotEmail, Step.ResetCode, Step.NewPassword -> EmailCodeScene.Reset
            else -> EmailCodeScene.Login
        }

    // --- Input ---

    fun updateEmail(value: String) {
        // Stored as typed; every send uses the trimmed form.
        email = value
        errorMessage = null
    }

    fun updateCode(value: String) {
        // An expired code takes no input; only a resend clears codeExpired, through the fresh
        // record's tick.
        if (isBusy || codeExpired) return
        // `codeDigits` normalises what was typed or pasted into the code's digits.
        val digits = codeDigits(value)
        // Identical digits, for example the same code pasted twice, must not start a second
        // verification.
        if (digits == code) return
        code = digits
        errorMessage = null
        when {
            digits.length < CODE_DIGITS -> Unit
            // A complete code carries the flow on by itself.
            step == Step.ResetCode -> push(Step.NewPassword)
            step == Step.Code -> verifyCode()
            else -> Unit
        }
    }

    fun updatePassword(value: String) {
        password = value
        errorMessage = null
    }

    fun updatePasswordConfirmation(value: String) {
        passwordConfirmation = value
        errorMessage = null
    }

    fun updateDisplayName(value: String) {
        displayName = value
        errorMessage = null
    }

    fun togglePasswordVisible() {
        isPasswordVisible = !isPasswordVisible
    }

    // --- Entry / navigation ---

    fun continueWithEmail() {
        if (isBusy || !looksLikeEmail(email)) return
        sendCode(scene = EmailCodeScene.Login, next = Step.Code)
    }

    fun sendResetCode() {
        if (isBusy || !looksLikeEmail(email)) return
        sendCode(scene = EmailCodeScene.Reset, next = Step.ResetCode)
    }

    /** Re-sends the code the person is currently waiting on, if the window has run out. */
    fun resend() {
        if (isBusy || isResending) return
        // Refresh first, since the ticker may have stopped and left resendSeconds stale.
        tick()
        if (resendSeconds > 0) return
        // Only the reset-code step resends the reset scene. Every other step resends the login
        // code.
        val scene = if (step == Step.ResetCode) EmailCodeScene.Reset else EmailCodeScene.Login
        // A resend uses its own flag rather than `isBusy`.
        isResending = true
        errorMessage = null
        codeResent = false
        // The old code is cleared before the new one is mailed.
        code = ""
        scope.launch {
            try {
                backend.sendCode(email.trim(), scene, locale)
                codeSent(to = email.trim(), scene = scene)
                codeResent = true
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Honour the server's retry-after, when it gives one.
                cause.retryAfterSeconds?.let { waitBeforeResend(scene, it) }
                // The wait is applied before the message, so the countdown and the error appear
                // together.
                errorMessage = words.of(cause, AuthAction.SendCode)
            } finally {
                isResending = false
            }
        }
    }

    fun usePassword() {
        if (isBusy) return
        push(Step.Password)
    }

    fun changeEmail() {
        if (isBusy) return
        popTo(Step.Entry)
    }

    fun forgotPassword() {
        if (isBusy) return
        push(Step.ForgotEmail)
    }

    // --- Commit ---

    fun signInWithPassword() {
        if (isBusy || !looksLikeEmail(email) || password.isEmpty()) return
        isBusy = true
        errorMessage = null
        scope.launch {
            try {
                backend.loginWithPassword(email.trim(), password)
                // Cleared only on success; after a failure the password stays for a retry.
                password = ""
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                errorMessage = words.of(cause, AuthAction.PasswordLogin)
            } finally {
                isBusy = false
            }
        }
    }

    /** Resets the password with the typed reset code. */
    fun saveNewPassword() {
        // Example: a 7-character password or a 5-digit code is refused without a message.
        if (
            isBusy ||
            password.length < MINIMUM_PASSWORD_LENGTH ||
            code.length < CODE_DIGITS ||
            passwordConfirmation != password
        ) return
        isBusy = true
        errorMessage = null
        scope.launch {
            try {
                backend.resetPassword(email.trim(), code, password)
                // The reset's code is spent once the call lands.
                code = ""; password = ""; passwordConfirmation = ""
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                val message = words.of(cause, AuthAction.ResetPassword)
                // Errors outside these codes keep the person on the new-password step with their
                // input.
                if (cause.authErrorCode in CODE_FAILURES) {
                    // A dead code is marked expired, and the person goes back
                    // to the step that can mail a replacement.
                    if (cause.authErrorCode in SentCode.DEAD_CODES) {
                        // Marked only if a send-time is known; otherwise nothing records the
                        // expiry.
                        sent[EmailCodeScene.Reset]?.let {
                            sent = sent + (EmailCodeScene.Reset to it.copy(refused = true))
                        }
                    }
                    pop()
                }
                // Set only after the pop, because leaving a step clears errorMessage. Set earlier,
                // the message would be wiped.
                errorMessage = message
            } finally {
                isBusy = false
            }
        }
    }

    fun saveNewAccount() {
        // The name is saved first, then the password.
        if (isBusy) return
        val name = displayName.trim()
        val choice = password
        // A mismatch returns silently, with no error message.
        if (passwordConfirmation != choice) return
        // Nothing to save: the flow simply ends.
        if (name.isEmpty() && choice.isEmpty()) return finish()
        // A password, if given, needs at least eight characters.
        if (choice.isNotEmpty() && choice.length < MINIMUM_PASSWORD_LENGTH) return
        isBusy = true
        errorMessage = null
        scope.launch {
            try {
                // If setPassword fails, the name is already saved, and a retry sends it again.
                if (name.isNotEmpty()) backend.updateDisplayName(name)
                if (choice.isNotEmpty()) backend.setPassword(choice)
                finish()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                errorMessage = words.of(cause, AuthAction.NewAccount)
            } finally {
                isBusy = false
            }
        }
    }

    fun finish() {
        // Secrets are cleared before the flow reports done.
        clearSecrets(); isFinished = true
    }

    // --- Back ---

    /**
     * Returns `true` when the press is consumed. Backing out of the new-account
     * step finishes the flow.
     */
    fun back(): Boolean {
        // While a call is in flight the press is swallowed.
        if (isBusy) return true
        return when (step) {
            Step.Entry -> false
            Step.NewAccount -> { finish(); true }
            else -> { pop(); true }
        }
    }

    /** Forgets every password and code this flow has held. */
    fun clearSecrets() {
        code = ""
        password = ""
        passwordConfirmation = ""
        isPasswordVisible = false
    }

    // --- Process death ---

    fun snapshot() = AuthFlowSnapshot(
        stack = stack,
        email = email,
        displayName = displayName,
        loginCode = sent[EmailCodeScene.Login],
        resetCode = sent[EmailCodeScene.Reset],
    )

    fun restore(snapshot: AuthFlowSnapshot) {
        // An empty stored stack falls back to the entry step. A stack of only the new-password
        // step also ends up there.
        stack = snapshot.stack.ifEmpty { listOf(Step.Entry) }.let {
            // The snapshot stores no password, confirmation or code, so a
            // restored new-password step would be blank; resume on the step
            // before it instead.
            if (it.last() == Step.NewPassword) it.dropLast(1).ifEmpty { listOf(Step.Entry) }
            else it
        }
        email = snapshot.email
        displayName = snapshot.displayName
        sent = buildMap {
            snapshot.loginCode?.let { put(EmailCodeScene.Login, it) }
            snapshot.resetCode?.let { put(EmailCodeScene.Reset, it) }
        }
        // Send-times are wall-clock millis, so the countdown resumes with the time spent away
        // already counted.
        startTicker()
    }

    // --- Internals ---

    private fun sendCode(scene: EmailCodeScene, next: Step) {
        // Captured once. The rate-limit check compares this same address with the stored record.
        val address = email.trim()
        isBusy = true
        errorMessage = null
        scope.launch {
            try {
                backend.sendCode(address, scene, locale)
                codeSent(to = address, scene = scene)
                push(next)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A rate limit for the address that already has a code still
                // moves on: start the wait from the server's ruling.
                val retryAfter = cause.retryAfterSeconds
                // The rate limit is only forgiven when the last code for this scene went to the
                // same trimmed address. A different address gets the error and stays on its step.
                if (cause.authErrorCode == "rate_limited" &&
                    sent[scene]?.email == address
                ) {
                    // With no retry-after from the server, a 60-second wait is assumed.
                    waitBeforeResend(scene, retryAfter ?: SentCode.RESEND_SECONDS)
                    push(next)
                    return@launch
                }
                errorMessage = words.of(cause, AuthAction.SendCode)
            } finally {
                isBusy = false
            }
        }
    }

    private fun verifyCode() {
        // Captured before the call, so the value verified is the one that reached six digits.
        val typed = code
        isBusy = true
        // Keeps holdsOpen true until the finally block.
        isVerifyingLogin = true
        errorMessage = null
        codeResent = false
        scope.launch {
            try {
                val needsPassword = backend.verifyCode(email.trim(), typed)
                // The code has done its job — stop offering to retry it.
                code = ""
                forgetCode()
                // The stack is replaced rather than pushed, so it holds only the new-account step.
                // Back then finishes the flow, and changeEmail finds no entry step to return to.
                if (needsPassword) stack = listOf(Step.NewAccount)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                code = ""
                when (cause.authErrorCode) {
                    // The account takes a password: collect it on the password step.
                    "password_required" -> {
                        val message = words.of(cause, AuthAction.VerifyCode)
                        // Push before setting the notice. The notice is shown instead of
                        // errorMessage, which return@launch skips, and it stays until the password
                        // step is left.
                        push(Step.Password)
                        passwordNotice = message
                        return@launch
                    }
                    in SentCode.DEAD_CODES -> {
                        // A dead code is marked expired right away.
                        sent[EmailCodeScene.Login]?.let {
                            sent = sent + (EmailCodeScene.Login to it.copy(refused = true))
                        }
                        // Refresh at once so codeExpired is set and further typing is refused.
                        tick()
                    }
                    else -> Unit
                }
                errorMessage = words.of(cause, AuthAction.VerifyCode)
            } finally {
                isBusy = false
                isVerifyingLogin = false
            }
        }
    }

    /** Start the clock for [scene], anchored to the moment the code was sent. */
    private fun codeSent(to: String, scene: EmailCodeScene) {
        sent = sent + (scene to SentCode.sent(email = to, now = clock()))
        startTicker()
    }

    /**
     * Holds the resend for [seconds], as the server asked. Without a known
     * send-time for [scene], one is assumed ten minutes in the past.
     */
    private fun waitBeforeResend(scene: EmailCodeScene, seconds: Int) {
        val now = clock()
        // A code's lifetime, 600,000 ms, is ten minutes.
        val known = sent[scene] ?: SentCode(email.trim(), now - SentCode.LIFETIME_MILLIS, now)
        sent = sent + (scene to known.waiting(seconds, now))
        startTicker()
    }

    /** The code is spent: nothing may be offered to spend it again. */
    private fun forgetCode() {
        // Only the login record is dropped; a reset record keeps running.
        sent = sent - EmailCodeScene.Login
        startTicker()
    }

    /** Re-derive both readouts from the clock and the current scene's send-time. */
    private fun tick() {
        val now = clock()
        val record = sent[currentScene]
        // With no record for the current scene, both readouts rest at zero and false.
        resendSeconds = record?.resendSeconds(now) ?: 0
        codeExpired = record?.isExpired(now) ?: false
    }

    private fun startTicker() {
        // Cancel first so only one loop ever ticks.
        ticker?.cancel()
        tick()
        // Only spin while some code in the flow is still running.
        val anyRunning = sent.values.any { it.isRunning(clock()) }
        if (!anyRunning) return
        ticker = scope.launch {
            // Re-check every code, not only the one that started the ticker.
            while (sent.values.any { it.isRunning(clock()) }) {
                // Sleep before ticking; the tick above already covered the current second.
                delay(1_000)
                tick()
            }
            // One last refresh once nothing is running.
            tick()
        }
    }

    private fun push(next: Step) {
        leave(from = step, to = next)
        // leave runs before the stack changes, because it reads the current step as `from`. The
        // tick after the change picks the new step's scene.
        stack = stack + next
        tick()
    }

    /** Pops one step if there is anywhere to go. A no-op on [Step.Entry]. */
    private fun pop() {
        // Never pops the last entry, so the stack keeps at least one step.
        if (stack.size <= 1) return
        val previous = stack[stack.size - 2]
        leave(from = step, to = previous)
        stack = stack.dropLast(1)
        tick()
    }

    private fun popTo(target: Step) {
        // The nearest matching entry from the top is the destination.
        val index = stack.lastIndexOf(target)
        if (index < 0) return
        leave(from = step, to = target)
        // subList is a view over the old list; toList copies it before it is stored.
        stack = stack.subList(0, index + 1).toList()
        tick()
    }

    /** Drop what the step we are leaving held, and keep what it didn't own. */
    private fun leave(from: Step, to: Step) {
        errorMessage = null
        codeResent = false
        isPasswordVisible = false
        when (from) {
            // The reset code is kept only for the new-password step.
            Step.ResetCode -> if (to != Step.NewPassword) code = ""
            Step.NewPassword, Step.NewAccount, Step.Password -> {
                password = ""
                passwordConfirmation = ""
            }
            Step.Code -> code = ""
            else -> Unit
        }
        // Leaving the new-password step always drops the reset code, whatever the destination. So
        // a pop back to the reset-code step starts with an empty field, even though the branch
        // above keeps the code on the way in.
        if (from == Step.NewPassword) code = ""
        // The notice belongs to the password step only.
        if (from == Step.Password) passwordNotice = null
        // `email` and `displayName` belong to no one step and are kept.
    }

    companion object {
        /** Error codes that send the reset back to the code step. */
        private val CODE_FAILURES = setOf(
            "invalid_code",
            "code_expired",
            "too_many_attempts",
        )
    }
}
