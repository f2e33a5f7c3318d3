/*
 * Stateless Compose screens for an email sign-in flow: email entry, one-time code entry,
 * new-account setup, password sign-in, forgot-password and choosing a new password. Each screen
 * only reads an immutable UI state and reports user actions through its callbacks. Whether a
 * control is enabled or shows a spinner comes straight from flags such as canContinue, isSending
 * or isBusy. Each screen puts its content inside AuthPage with a Close or Back top action. Every
 * screen except new-account setup shows a warning notice when isOnline is false. The top-level
 * helpers are plain functions with no Compose state.
 */
package ai.ralvolia.feature.auth

import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietTextField
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign

/** Minimum password length in characters. */
const val MINIMUM_PASSWORD_LENGTH = 8

/** Rough email shape check: an '@' that is neither first nor last, and no spaces. */
fun looksLikeEmail(email: String): Boolean {
    // Trimming first means surrounding whitespace neither breaks the space check nor shifts the
    // '@' position; " a@b " becomes "a@b" and passes.
    val trimmed = email.trim()
    // indexOf gives the first '@', or -1 when there is none, which fails the at > 0 test. Later
    // '@' characters are not checked, so "a@b@c" passes.
    val at = trimmed.indexOf('@')
    // "@b" fails because at is 0. "a@" fails because at is 1 and length - 1 is also 1. "a b@c"
    // fails on the inner space.
    return at > 0 && at < trimmed.length - 1 && !trimmed.contains(' ')
}

/**
 * Stateless authentication screens; each takes immutable UI state and callbacks.
 */
@Composable
fun EmailEntryContent(
    state: EmailEntryUiState,
    onEmailChange: (String) -> Unit,
    onContinue: () -> Unit,
    onUsePassword: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one FocusRequester across recompositions, so the effect below focuses the
    // same instance that is attached to the email field.
    val focusRequester = remember { FocusRequester() }
    // The effect is keyed on Unit, so it runs once when the screen enters composition. It only
    // takes focus when no email is filled in yet. runCatching absorbs any failure from
    // requestFocus, such as the requester not yet being attached to a node.
    LaunchedEffect(Unit) {
        if (state.email.isEmpty()) runCatching { focusRequester.requestFocus() }
    }
    AuthPage(
        title = stringResource(R.string.login_unified_title),
        topAction = AuthTopAction.Close,
        onTopAction = onClose,
        modifier = modifier,
        subtitle = stringResource(R.string.login_unified_subtitle),
    ) {
        QuietCard {
            // The keyboard Done action matches whichever button is primary below. With
            // prefersPassword it only calls onUsePassword, and only if canUsePassword; it does
            // nothing even when canContinue is true. Otherwise it calls onContinue when
            // canContinue.
            AuthEmailField(
                value = state.email,
                onValueChange = onEmailChange,
                enabled = !state.isSending,
                onDone = {
                    if (state.prefersPassword) {
                        if (state.canUsePassword) onUsePassword()
                    } else if (state.canContinue) {
                        onContinue()
                    }
                },
                modifier = Modifier.focusRequester(focusRequester),
            )
        }
        AuthError(state.errorMessage)
        // The two branches swap roles. With prefersPassword, the password path is the primary
        // button and the email-code option becomes a text action. Otherwise Continue is primary
        // and password is the text action. Only the Continue button gets isLoading from isSending.
        if (state.prefersPassword) {
            PrimaryButton(
                stringResource(R.string.login_entry_use_password),
                onUsePassword,
                enabled = state.canUsePassword,
                height = RalvoliaControlHeight.authentication,
            )
            // The full-width column centres the secondary text action under the primary button.
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AuthTextAction(
                    stringResource(R.string.login_entry_email_code),
                    onContinue,
                    enabled = state.canContinue,
                )
            }
        } else {
            PrimaryButton(
                stringResource(R.string.login_continue),
                onContinue,
                isLoading = state.isSending,
                enabled = state.canContinue,
                height = RalvoliaControlHeight.authentication,
            )
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AuthTextAction(
                    stringResource(R.string.login_entry_use_password),
                    onUsePassword,
                    enabled = state.canUsePassword,
                )
            }
        }
        // The offline notice is only a message; no control here is disabled by isOnline itself,
        // only by the can* flags.
        if (!state.isOnline) {
            InlineNotice(
                stringResource(R.string.login_offline),
                NoticeTone.Warning,
            )
        }
        // The legal line appears only on this first screen of the flow.
        AuthLegalLine()
    }
}

/**
 * Code-entry screen. Unlike the email and password screens, it requests focus for the code field
 * on every entry, whatever the code already holds. Resend appears as a primary button or as a text
 * action depending on isExpired.
 */
@Composable
fun CodeContent(
    state: CodeUiState,
    onCodeChange: (String) -> Unit,
    onResend: () -> Unit,
    onUsePassword: () -> Unit,
    onChangeEmail: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // The email is trimmed for display in the "sent to" subtitle only; state.email itself is
    // passed through unchanged elsewhere.
    AuthPage(
        stringResource(R.string.login_code_title),
        AuthTopAction.Back,
        onBack,
        modifier,
        subtitle =
            stringResource(
                R.string.login_code_sent_to,
                state.email.trim(),
            ),
    ) {
        // The field is marked as an error only when errorMessage is set; an expired code with no
        // error message shows the expired text but leaves the field unmarked.
        AuthCodeField(
            value = state.code,
            onValueChange = onCodeChange,
            enabled = state.canEdit,
            isError = state.errorMessage != null,
            focusRequester = focusRequester,
        )
        if (state.isVerifying) {
            AuthInfo(stringResource(R.string.login_code_verifying))
        }
        // An explicit errorMessage takes precedence. The expired text is used only when there is
        // no error message and isExpired is true; otherwise null is passed.
        AuthError(
            state.errorMessage
                ?: if (state.isExpired) stringResource(R.string.login_code_expired) else null,
        )
        AuthInfo(state.infoMessage)
        // Resend appears as the primary button only once the code has expired. Otherwise it is the
        // resend text action below, so exactly one resend control is shown.
        if (state.isExpired) {
            // When resendSeconds is above zero, the label shows the countdown; for example 30
            // gives the "resend in" string with 30. At zero it switches to the send-new wording.
            PrimaryButton(
                text =
                    if (state.resendSeconds > 0) {
                        stringResource(R.string.login_code_resend_in, state.resendSeconds)
                    } else {
                        stringResource(R.string.login_code_send_new)
                    },
                onClick = onResend,
                isLoading = state.isResending,
                enabled = state.canResend,
                height = RalvoliaControlHeight.authentication,
            )
        }
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This is the non-expired counterpart of the button above, using the same countdown
            // rule. Both are gated by canResend, not by the countdown alone.
            if (!state.isExpired) {
                AuthTextAction(
                    text =
                        if (state.resendSeconds > 0) {
                            stringResource(R.string.login_code_resend_in, state.resendSeconds)
                        } else {
                            stringResource(R.string.login_code_resend)
                        },
                    onClick = onResend,
                    enabled = state.canResend,
                )
            }
            // The switch to password sign-in is offered only when the code is for login, not for
            // other CodePurpose values.
            if (state.purpose == CodePurpose.Login) {
                AuthTextAction(
                    stringResource(R.string.login_code_use_password),
                    onUsePassword,
                    enabled = !state.isVerifying,
                )
            }
            // Changing the email is always offered, but it is disabled while a code is being
            // verified, the same as the password action above.
            AuthTextAction(
                stringResource(R.string.login_code_change_email),
                onChangeEmail,
                enabled = !state.isVerifying,
            )
        }
        // The spam-folder hint is shown on every state of this screen, centred across the full
        // width.
        Text(
            stringResource(R.string.login_code_spam_hint),
            color = RalvoliaTheme.colors.contentSecondary,
            style = RalvoliaTextStyles.caption,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        if (!state.isOnline) {
            InlineNotice(
                stringResource(R.string.login_offline),
                NoticeTone.Warning,
            )
        }
    }
}

/** True when [confirmation] already diverges from [password] (pure state helper). */
fun passwordConfirmationMismatch(
    password: String,
    confirmation: String,
): Boolean = confirmation.isNotEmpty() && !password.startsWith(confirmation)

/** Shared password-rule / mismatch line for the new-account and reset screens. */
@Composable
private fun PasswordRuleLine(showsMismatch: Boolean) {
    // One line shows either the mismatch message in the danger colour or the minimum-length rule
    // in the secondary colour, never both. While showsMismatch is true, the length rule is hidden.
    Text(
        text =
            stringResource(
                if (showsMismatch) {
                    R.string.login_password_mismatch
                } else {
                    R.string.login_password_minimum
                },
            ),
        color =
            if (showsMismatch) {
                RalvoliaTheme.colors.danger
            } else {
                RalvoliaTheme.colors.contentSecondary
            },
        style = RalvoliaTextStyles.caption,
    )
}

/**
 * Optional profile step after sign-up. The Close top action and the Skip text action both call
 * onSkip, so closing is treated the same as skipping.
 */
@Composable
fun NewAccountContent(
    state: NewAccountUiState,
    onDisplayNameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordConfirmationChange: (String) -> Unit,
    onTogglePasswordVisible: () -> Unit,
    onSave: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AuthPage(
        stringResource(R.string.login_new_account_title),
        AuthTopAction.Close,
        onSkip,
        modifier,
        subtitle = stringResource(R.string.login_new_account_subtitle),
    ) {
        QuietCard {
            // The name field carries a PersonFullName content type in its semantics as an autofill
            // hint, and capitalises words.
            QuietTextField(
                state.displayName,
                onDisplayNameChange,
                stringResource(R.string.login_display_name),
                Modifier.semantics { contentType = ContentType.PersonFullName },
                !state.isSaving,
                KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
            )
            AuthFieldDivider()
            // The first password field has an empty onDone and asks for ImeAction.Next. Only the
            // confirmation field's Done can save, and only when canSave.
            AuthPasswordField(
                value = state.password,
                onValueChange = onPasswordChange,
                placeholder = stringResource(R.string.login_password_optional),
                isVisible = state.isPasswordVisible,
                onToggleVisible = onTogglePasswordVisible,
                enabled = !state.isSaving,
                isNew = true,
                onDone = {},
                imeAction = ImeAction.Next,
            )
            AuthFieldDivider()
            // Both password fields share isPasswordVisible and onTogglePasswordVisible, so
            // toggling either one reveals or hides both.
            AuthPasswordField(
                value = state.passwordConfirmation,
                onValueChange = onPasswordConfirmationChange,
                placeholder = stringResource(R.string.login_password_confirm),
                isVisible = state.isPasswordVisible,
                onToggleVisible = onTogglePasswordVisible,
                enabled = !state.isSaving,
                isNew = true,
                onDone = {
                    if (state.canSave) onSave()
                },
            )
            // The rule line sits inside the card under the fields, so a mismatch is reported next
            // to the confirmation field rather than in AuthError.
            PasswordRuleLine(state.showsMismatch)
        }
        AuthError(state.errorMessage)
        // Saving is blocked only through canSave; isSaving also disables all three fields and the
        // Skip action.
        PrimaryButton(
            stringResource(R.string.login_save),
            onSave,
            isLoading = state.isSaving,
            enabled = state.canSave,
            height = RalvoliaControlHeight.authentication,
        )
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AuthTextAction(
                stringResource(R.string.login_skip),
                onSkip,
                enabled = !state.isSaving,
            )
        }
    }
}

/**
 * Password sign-in screen. The FocusRequester is attached to the password field, not the email
 * field, so focus goes to the password when it is empty on entry.
 */
@Composable
fun PasswordLoginContent(
    state: PasswordLoginUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onTogglePasswordVisible: () -> Unit,
    onSubmit: () -> Unit,
    onForgotPassword: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        if (state.password.isEmpty()) runCatching { focusRequester.requestFocus() }
    }
    AuthPage(
        stringResource(R.string.login_password_title),
        AuthTopAction.Back,
        onBack,
        modifier,
        subtitle = stringResource(R.string.login_password_subtitle),
    ) {
        // The optional notice is shown above the card with the Info tone whenever state.notice is
        // not null.
        state.notice?.let { InlineNotice(it, NoticeTone.Info) }
        QuietCard {
            // The email field stays editable here, but its Done action is empty and its IME action
            // is Next; submitting happens only from the password field or the button.
            AuthEmailField(
                state.email,
                onEmailChange,
                enabled = !state.isBusy,
                onDone = {},
                imeAction = ImeAction.Next,
            )
            AuthFieldDivider()
            AuthPasswordField(
                value = state.password,
                onValueChange = onPasswordChange,
                placeholder = stringResource(R.string.login_password),
                isVisible = state.isPasswordVisible,
                onToggleVisible = onTogglePasswordVisible,
                enabled = !state.isBusy,
                isNew = false,
                onDone = {
                    if (state.canSubmit) onSubmit()
                },
                focusRequester = focusRequester,
            )
        }
        AuthError(state.errorMessage)
        // isBusy both shows the button's spinner and disables the fields and the forgot-password
        // action, so one flag covers the whole in-flight request.
        PrimaryButton(
            stringResource(R.string.login_action_sign_in),
            onSubmit,
            isLoading = state.isBusy,
            enabled = state.canSubmit,
            height = RalvoliaControlHeight.authentication,
        )
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Forgot-password is a centred text action, disabled while a sign-in request is busy.
            AuthTextAction(
                stringResource(R.string.login_forgot_password),
                onForgotPassword,
                enabled = !state.isBusy,
            )
        }
        if (!state.isOnline) {
            InlineNotice(
                stringResource(R.string.login_offline),
                NoticeTone.Warning,
            )
        }
    }
}

/**
 * Forgot-password screen. It requests no focus on entry. The email field's Done action sends only
 * when canSend, the same gate as the button.
 */
@Composable
fun ForgotPasswordContent(
    state: ForgotPasswordUiState,
    onEmailChange: (String) -> Unit,
    onSend: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AuthPage(
        stringResource(R.string.login_forgot_title),
        AuthTopAction.Back,
        onBack,
        modifier,
        subtitle = stringResource(R.string.login_forgot_subtitle),
    ) {
        QuietCard {
            AuthEmailField(
                state.email,
                onEmailChange,
                enabled = !state.isSending,
                onDone = {
                    if (state.canSend) onSend()
                },
            )
        }
        AuthError(state.errorMessage)
        PrimaryButton(
            stringResource(R.string.login_send_code),
            onSend,
            isLoading = state.isSending,
            enabled = state.canSend,
            height = RalvoliaControlHeight.authentication,
        )
        if (!state.isOnline) {
            InlineNotice(
                stringResource(R.string.login_offline),
                NoticeTone.Warning,
            )
        }
    }
}

/**
 * Reset-password screen with the same password and confirmation pair as new-account setup, without
 * the name field or skip. Focus goes to the first password field when it starts empty.
 */
@Composable
fun NewPasswordContent(
    state: NewPasswordUiState,
    onPasswordChange: (String) -> Unit,
    onPasswordConfirmationChange: (String) -> Unit,
    onTogglePasswordVisible: () -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        if (state.password.isEmpty()) runCatching { focusRequester.requestFocus() }
    }
    AuthPage(
        stringResource(R.string.login_new_password_title),
        AuthTopAction.Back,
        onBack,
        modifier,
        subtitle = stringResource(R.string.login_new_password_subtitle),
    ) {
        QuietCard {
            // The new-password field uses Next and an empty onDone, so only the confirmation
            // field's Done can trigger onSave.
            AuthPasswordField(
                value = state.password,
                onValueChange = onPasswordChange,
                placeholder = stringResource(R.string.login_new_password),
                isVisible = state.isPasswordVisible,
                onToggleVisible = onTogglePasswordVisible,
                enabled = !state.isSaving,
                isNew = true,
                onDone = {},
                imeAction = ImeAction.Next,
                focusRequester = focusRequester,
            )
            AuthFieldDivider()
            AuthPasswordField(
                value = state.passwordConfirmation,
                onValueChange = onPasswordConfirmationChange,
                placeholder = stringResource(R.string.login_new_password_confirm),
                isVisible = state.isPasswordVisible,
                onToggleVisible = onTogglePasswordVisible,
                enabled = !state.isSaving,
                isNew = true,
                onDone = {
                    if (state.canSave) onSave()
                },
            )
            // The mismatch and rule line is shared with new-account setup and is driven only by
            // state.showsMismatch.
            PasswordRuleLine(state.showsMismatch)
        }
        AuthError(state.errorMessage)
        // The save button is enabled only by canSave and shows a spinner while isSaving, which
        // also disables both fields.
        PrimaryButton(
            stringResource(R.string.login_new_password_save),
            onSave,
            isLoading = state.isSaving,
            enabled = state.canSave,
            height = RalvoliaControlHeight.authentication,
        )
        // Offline status only adds a warning here; the save button stays governed by canSave
        // alone.
        if (!state.isOnline) {
            InlineNotice(
                stringResource(R.string.login_offline),
                NoticeTone.Warning,
            )
        }
    }
}
