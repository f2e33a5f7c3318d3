/*
 * Builds the screen that sets a first account password or changes an existing one, with current,
 * new and confirm fields. AccountPasswordRoute keeps the form in one remembered MutableState,
 * overlays hasPassword from the session's account flow on each recomposition, and hands the result
 * and edit callbacks to AccountPasswordContent, which only renders. Saving calls auth.setPassword
 * in a coroutine: success resets the form and goes back, while failure clears the saving flag and
 * stores a message chosen by accountPasswordError. ProfilePasswordField draws each field with a
 * show/hide toggle, and all fields share one isVisible flag.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.ErrorText
import ai.ralvolia.appcore.authErrorCode
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietPageHeader
import ai.ralvolia.designsystem.QuietTextField
import ai.ralvolia.network.ApiError

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

/** Minimum length of an account password. */
const val MINIMUM_ACCOUNT_PASSWORD_LENGTH = 8

/**
 * Set / change a credential password. The new password is typed twice.
 */
@Composable
fun AccountPasswordContent(
    state: AccountPasswordUiState,
    onCurrentPasswordChange: (String) -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onToggleVisible: () -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Open on the first empty password: "current" when one must be proven (change),
    // "new" when none exists yet (set).
    val opening = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once, when the content enters composition, so the focus choice
    // uses the state of that first composition and is not revisited if hasPassword or the fields
    // change later.
    LaunchedEffect(Unit) {
        val isFirstFieldEmpty =
            if (state.hasPassword) state.currentPassword.isEmpty()
            else state.newPassword.isEmpty()
        if (isFirstFieldEmpty) {
            // Any failure from requestFocus is swallowed, so the screen opens without initial
            // focus instead of crashing.
            runCatching { opening.requestFocus() }
        }
    }

    ProfilePage(onBack = onBack, modifier = modifier) {
        // The title follows hasPassword: change wording when a password exists, set wording
        // otherwise.
        QuietPageHeader(
            title = stringResource(
                if (state.hasPassword) R.string.profile_security_change_password
                else R.string.profile_security_set_password,
            ),
            subtitle = stringResource(R.string.profile_password_subtitle),
        )

        QuietCard {
            // The current-password field exists only in change mode, and there it carries the
            // opening requester that the effect above focuses.
            if (state.hasPassword) {
                ProfilePasswordField(
                    value = state.currentPassword,
                    onValueChange = onCurrentPasswordChange,
                    placeholder = stringResource(R.string.profile_password_current),
                    isVisible = state.isVisible,
                    onToggleVisible = onToggleVisible,
                    enabled = !state.isSaving,
                    isNew = false,
                    imeAction = ImeAction.Next,
                    onDone = {},
                    focusRequester = opening,
                )
                // A 1dp divider in the theme border colour; it sits inside the hasPassword branch,
                // so it appears only when the current field does.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(RalvoliaTheme.colors.border),
                )
            }
            // In set mode this is the first field, so it takes the opening requester; in change
            // mode it gets none.
            ProfilePasswordField(
                value = state.newPassword,
                onValueChange = onNewPasswordChange,
                placeholder = stringResource(R.string.profile_password_new),
                isVisible = state.isVisible,
                onToggleVisible = onToggleVisible,
                enabled = !state.isSaving,
                isNew = true,
                imeAction = ImeAction.Next,
                onDone = {},
                // Focus this field directly only when it is the one to fill — i.e. no
                // current password precedes it. Otherwise opening owns the focus.
                focusRequester = if (state.hasPassword) null else opening,
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(RalvoliaTheme.colors.border),
            )
            // The Done action on the confirm field checks canSave again, so pressing Done on the
            // keyboard submits only under the same rule that enables the button.
            ProfilePasswordField(
                value = state.confirmPassword,
                onValueChange = onConfirmPasswordChange,
                placeholder = stringResource(R.string.profile_password_confirm),
                isVisible = state.isVisible,
                onToggleVisible = onToggleVisible,
                enabled = !state.isSaving,
                isNew = true,
                imeAction = ImeAction.Done,
                onDone = { if (state.canSave) onSave() },
                focusRequester = null,
            )
            // One caption slot serves both messages: the mismatch text in the danger colour when
            // showsMismatch is true, otherwise the minimum-length hint in the secondary colour.
            Text(
                text = stringResource(
                    if (state.showsMismatch) R.string.profile_password_mismatch
                    else R.string.profile_password_minimum,
                ),
                color = if (state.showsMismatch) RalvoliaTheme.colors.danger
                else RalvoliaTheme.colors.contentSecondary,
                style = RalvoliaTextStyles.caption,
            )
        }

        // The error line is drawn only while errorMessage is non-null; the route clears it when a
        // save starts and sets it when a save fails.
        state.errorMessage?.let {
            Text(
                text = it,
                color = RalvoliaTheme.colors.danger,
                style = RalvoliaTextStyles.secondary,
            )
        }

        // The button is enabled by canSave and shows loading while isSaving; the route's onSave
        // also checks canSave before doing anything.
        PrimaryButton(
            text = stringResource(R.string.profile_password_save),
            onClick = onSave,
            isLoading = state.isSaving,
            enabled = state.canSave,
            height = RalvoliaControlHeight.authentication,
        )
    }
}

/** A password field with a show/hide affordance. */
@Composable
private fun ProfilePasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isVisible: Boolean,
    onToggleVisible: () -> Unit,
    enabled: Boolean,
    isNew: Boolean,
    imeAction: ImeAction,
    onDone: () -> Unit,
    focusRequester: FocusRequester?,
) {
    // The field takes all remaining width through weight(1f), and the show/hide text keeps its
    // natural width at the right edge.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f)) {
            QuietTextField(
                value = value,
                onValueChange = onValueChange,
                placeholder = placeholder,
                modifier = Modifier
                    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                    .semantics {
                        // The autofill content type separates entering an existing password
                        // (current field) from creating one (new and confirm fields, where isNew
                        // is true).
                        contentType = if (isNew) ContentType.NewPassword else ContentType.Password
                    },
                enabled = enabled,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = imeAction,
                ),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                visualTransformation = if (isVisible) VisualTransformation.None
                else PasswordVisualTransformation(),
            )
        }
        // The show/hide text works as a button: Role.Button for accessibility, a minimum height of
        // 48dp for the touch target, and a click that flips the shared flag, so every field
        // switches visibility together.
        Text(
            text = stringResource(
                if (isVisible) R.string.profile_password_hide else R.string.profile_password_show,
            ),
            color = RalvoliaTheme.colors.accent,
            style = RalvoliaTextStyles.body,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = onToggleVisible)
                .padding(horizontal = 4.dp, vertical = 12.dp),
        )
    }
}

/**
 * Picks the message for a failed save: a wrong current password gets its own message,
 * authentication and timeout failures use [errorText], anything else the generic one.
 */
internal fun accountPasswordError(
    error: Throwable,
    errorText: ErrorText,
    generic: String,
    wrongCurrent: String? = null,
): String = when {
    // Order matters: invalid_credentials must be tested before the general auth-code branch. For
    // example, an invalid_credentials error gives wrongCurrent when one is supplied, but with
    // wrongCurrent null it falls to the next branch and gets errorText.of(error).
    wrongCurrent != null && error.authErrorCode == "invalid_credentials" -> wrongCurrent
    error.authErrorCode != null -> errorText.of(error)
    // A timeout with no auth code also goes through errorText; every other error gets the generic
    // text.
    error is ApiError.TimedOut -> errorText.of(error)
    else -> generic
}

@Composable
fun AccountPasswordRoute(
    auth: AuthSession,
    errorText: ErrorText,
    onBack: () -> Unit,
) {
    // This scope is tied to the route's composition, so leaving the screen cancels an in-flight
    // save.
    val scope = rememberCoroutineScope()
    val account by auth.account.collectAsStateWithLifecycle()
    // Both messages are resolved here because stringResource is composable and cannot be called
    // from the coroutine's catch block.
    val failed = stringResource(R.string.profile_password_failed)
    val wrongCurrent = stringResource(R.string.profile_password_wrong_current)
    val state = remember { mutableStateOf(AccountPasswordUiState()) }
    // When the route leaves composition the form is reset to defaults, which drops any typed
    // passwords from the state object.
    DisposableEffect(Unit) {
        onDispose { state.value = AccountPasswordUiState() }
    }
    // hasPassword is derived again on each recomposition rather than stored; a null account counts
    // as false, which means set mode with no current field.
    val current = state.value.copy(hasPassword = account?.hasPassword == true)

    AccountPasswordContent(
        state = current,
        onCurrentPasswordChange = { state.value = state.value.copy(currentPassword = it) },
        onNewPasswordChange = { state.value = state.value.copy(newPassword = it) },
        onConfirmPasswordChange = { state.value = state.value.copy(confirmPassword = it) },
        onToggleVisible = { state.value = state.value.copy(isVisible = !state.value.isVisible) },
        onSave = {
            if (current.canSave) {
                // Mark saving and clear the previous error before the call starts.
                state.value = state.value.copy(isSaving = true, errorMessage = null)
                // The lambda captured current from the composition that built it, so the passwords
                // sent are that snapshot's values.
                scope.launch {
                    try {
                        // A current password is sent only in change mode; in set mode
                        // currentPassword is null.
                        auth.setPassword(
                            password = current.newPassword,
                            currentPassword = if (current.hasPassword) current.currentPassword else null,
                        )
                        // On success the form is reset before navigating back, so the typed
                        // passwords are not kept in state.
                        state.value = AccountPasswordUiState()
                        onBack()
                    } catch (cancelled: CancellationException) {
                        state.value = state.value.copy(isSaving = false)
                        // Rethrowing keeps the coroutine's cancellation intact after the saving
                        // flag is cleared.
                        throw cancelled
                    } catch (error: Exception) {
                        // Other exceptions end the save with a message; the typed passwords are
                        // kept so the user can correct them and try again.
                        state.value = state.value.copy(
                            isSaving = false,
                            errorMessage = accountPasswordError(error, errorText, failed, wrongCurrent),
                        )
                    }
                }
            }
        },
        onBack = onBack,
    )
}
