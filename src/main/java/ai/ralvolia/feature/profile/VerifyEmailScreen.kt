/*
 * Connects the signed-in session to an email verification flow and draws it. The route reads the
 * email from AuthSession and builds an EmailVerificationState around a backend adapter that sends
 * and checks codes. A Saver keeps that state across recreation, the route starts it once an email
 * exists, and it clears the code on disposal. Each recomposition copies the state's fields into a
 * VerifyEmailUiState. The stateless content draws that by phase and sends edits and taps back to
 * the state's methods.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.ErrorText
import ai.ralvolia.designsystem.CodeDigitsField
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietPageHeader
import ai.ralvolia.network.models.EmailCodeScene

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The AppCore-backed [EmailVerificationBackend].
 */
fun AuthSession.asVerificationBackend(): EmailVerificationBackend =
    object : EmailVerificationBackend {
        // Every code this adapter requests uses the Bind scene; only the email and locale vary.
        override suspend fun sendCode(email: String, locale: String) {
            sendEmailCode(email, EmailCodeScene.Bind, locale)
        }
        // Only the code is passed on, so AuthSession alone decides which account is verified.
        override suspend fun verify(code: String) {
            verifyEmail(code)
        }
    }

// ---------------------------------------------------------------------------
// Content
// ---------------------------------------------------------------------------

/**
 * Stateless profile email verification UI.
 */
@Composable
fun VerifyEmailContent(
    state: VerifyEmailUiState,
    onCodeChange: (String) -> Unit,
    onSend: () -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val codeRequester = remember { FocusRequester() }
    // Keyed on phase, so this runs on every phase change but asks for focus only when entering
    // Code. runCatching absorbs the failure requestFocus raises when the field has not yet
    // attached the requester.
    LaunchedEffect(state.phase) {
        if (state.phase == VerifyEmailPhase.Code) runCatching { codeRequester.requestFocus() }
    }
    ProfilePage(onBack = onBack, modifier = modifier) {
        // Done switches both the title and the subtitle; in both subtitles the email fills the
        // format argument.
        val isDone = state.phase == VerifyEmailPhase.Done
        QuietPageHeader(
            title = stringResource(
                if (isDone) R.string.profile_verify_done_title
                else R.string.profile_verify_title,
            ),
            subtitle = if (isDone) {
                stringResource(R.string.profile_verify_done_message, state.email)
            } else {
                stringResource(R.string.profile_verify_sent_to, state.email)
            },
        )

        when (state.phase) {
            // Idle and Sending share one layout, and Sending only turns on the button's spinner. A
            // send error shows above the button.
            VerifyEmailPhase.Idle, VerifyEmailPhase.Sending -> {
                state.errorMessage?.let {
                    Text(text = it, style = RalvoliaTextStyles.secondary, color = colors.danger)
                }
                PrimaryButton(
                    text = stringResource(R.string.profile_verify_send),
                    isLoading = state.phase == VerifyEmailPhase.Sending,
                    onClick = onSend,
                    height = RalvoliaControlHeight.authentication,
                )
            }

            VerifyEmailPhase.Code -> {
                // Input locks while a check runs or once the code has expired. Any error message,
                // from send or verify, marks the field as an error.
                CodeDigitsField(
                    value = state.code,
                    onValueChange = onCodeChange,
                    enabled = !state.isVerifying && !state.isExpired,
                    isError = state.errorMessage != null,
                    contentDescription = stringResource(R.string.profile_verify_code_field),
                    focusRequester = codeRequester,
                )
                // Below the verifying note, an explicit error wins over the expired notice, so at
                // most one danger-coloured line appears.
                if (state.isVerifying) {
                    Text(
                        text = stringResource(R.string.profile_verify_verifying),
                        style = RalvoliaTextStyles.secondary,
                        color = colors.contentSecondary,
                    )
                }
                (state.errorMessage
                    ?: if (state.isExpired) stringResource(R.string.profile_verify_expired) else null)
                    ?.let { Text(text = it, style = RalvoliaTextStyles.secondary, color = colors.danger) }
                state.infoMessage?.let {
                    Text(text = it, style = RalvoliaTextStyles.secondary, color = colors.contentSecondary)
                }
                // The countdown label wins while seconds remain, for example 30 gives the
                // resend-in text with 30. At 0 the label asks for a new code if the old one
                // expired, and otherwise offers a resend.
                val resendLabel = if (state.resendSeconds > 0) {
                    stringResource(R.string.profile_verify_resend_in, state.resendSeconds)
                } else {
                    stringResource(
                        if (state.isExpired) R.string.profile_verify_send_new
                        else R.string.profile_verify_resend,
                    )
                }
                // After expiry, resend becomes the main action and gets a primary button with its
                // own loading state; before that it stays a small text link.
                if (state.isExpired) {
                    PrimaryButton(
                        text = resendLabel,
                        isLoading = state.isResending,
                        enabled = state.canResend,
                        onClick = onResend,
                        height = RalvoliaControlHeight.authentication,
                    )
                } else {
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The 48dp minimum height keeps a usable touch target. When canResend is
                        // false the click is disabled and the colour falls back to secondary, so
                        // the two always agree.
                        Text(
                            text = resendLabel,
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .clickable(enabled = state.canResend, role = Role.Button, onClick = onResend)
                                .padding(horizontal = 4.dp, vertical = 12.dp),
                            style = RalvoliaTextStyles.body,
                            fontWeight = FontWeight.SemiBold,
                            color = if (state.canResend) colors.accent else colors.contentSecondary,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // Finishing uses the same callback as the back action, so leaving from Done and going
            // back behave the same.
            VerifyEmailPhase.Done -> {
                PrimaryButton(
                    text = stringResource(R.string.profile_verify_finish),
                    onClick = onBack,
                    height = RalvoliaControlHeight.authentication,
                )
            }
        }
    }
}

/** Maps a verification error to account-specific text, or [generic] when none applies. */
fun verifyEmailError(error: Throwable, errorText: ErrorText, generic: String): String =
    accountPasswordError(error, errorText, generic)

// ---------------------------------------------------------------------------
// Route
// ---------------------------------------------------------------------------

/**
 * Email verification for the signed-in account. Once the account email is known the
 * flow in [EmailVerificationState] is started; the entered code is then verified
 * through [AuthSession].
 */
@Composable
fun VerifyEmailRoute(
    auth: AuthSession,
    errorText: ErrorText,
    onBack: () -> Unit,
) {
    // Handed to each EmailVerificationState as its scope; it belongs to this composition.
    val androidScope = rememberCoroutineScope()
    val accountState by auth.account.collectAsStateWithLifecycle()
    // If neither source has an email, orEmpty turns the fallback into an empty string, and that
    // empty string stops start from running below.
    val userState by auth.user.collectAsStateWithLifecycle()
    // Prefer the account's email, falling back to the user's.
    val accountEmail = accountState?.user?.email
        ?: userState?.email
        .orEmpty()
    // The locale comes from a string resource, so it follows the device's resource configuration.
    val locale = androidx.compose.ui.res.stringResource(R.string.profile_email_locale)
    val failedMessage = androidx.compose.ui.res.stringResource(R.string.profile_verify_failed)
    // Builds a fresh flow for one email. Errors go through verifyEmailError, with failedMessage as
    // the fallback text.
    fun newState(email: String) = EmailVerificationState(
        backend = auth.asVerificationBackend(),
        scope = androidScope,
        words = { verifyEmailError(it, errorText, failedMessage) },
        locale = locale,
        email = email,
    )
    // Rebuilt when any captured input changes. restore first builds a new state for the current
    // email, then applies the saved snapshot list to it.
    val saver = remember(auth, androidScope, errorText, failedMessage, locale, accountEmail) {
        Saver<EmailVerificationState, List<Any?>>(
            save = { it.snapshot() },
            restore = { saved -> newState(accountEmail).also { it.restore(saved) } },
        )
    }
    // Bound to the account identity so a different account starts from a fresh flow
    // instead of restoring a prior account's retained state.
    val state = androidx.compose.runtime.saveable.rememberSaveable(accountEmail, saver = saver) {
        // Used only when nothing was saved for this email key.
        newState(accountEmail)
    }

    // Keyed on the state instance, so start runs once per instance. When the email goes from empty
    // to known, the saveable key changes, a new state is made, and this effect runs again.
    LaunchedEffect(state) {
        if (accountEmail.isNotEmpty()) state.start()
    }
    // The code is cleared both when the state is replaced for another email and when the route
    // leaves composition.
    DisposableEffect(state) {
        onDispose { state.clearCode() }
    }

    // Rebuilt on every recomposition from the current state's fields; the content never touches
    // the state directly.
    val uiState = VerifyEmailUiState(
        email = accountEmail,
        phase = state.phase,
        code = state.code,
        isVerifying = state.isVerifying,
        isResending = state.isResending,
        resendSeconds = state.resendSeconds,
        isExpired = state.codeExpired,
        errorMessage = state.errorMessage,
        infoMessage = if (state.codeResent) {
            // Shown only after a successful resend has set codeResent.
            androidx.compose.ui.res.stringResource(R.string.profile_verify_resent)
        } else {
            null
        },
    )
    // The method references bind to the current state, so after the email changes, callbacks reach
    // the new instance.
    VerifyEmailContent(
        state = uiState,
        onCodeChange = state::updateCode,
        onSend = state::send,
        onResend = state::resend,
        onBack = onBack,
    )
}
