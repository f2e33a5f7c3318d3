/*
 * Renders the two account pages of the profile feature: a read-only details page and a security
 * page for email, password, session revocation, sign-out and account deletion. Each page is split
 * into a stateless content composable that draws only from its arguments and a route composable
 * that collects flows from AuthSession and passes them in. On the security page the route keeps
 * one local AccountSecurityUiState holder, overlays the email, verification and password fields
 * from the collected account on each composition, and moves every destructive action through a
 * confirm flag, then a progress flag, before launching a helper coroutine that receives the same
 * holder. accountDeletionError turns a failed delete into the error type the content renders.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.ErrorText
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietCardEmphasis
import ai.ralvolia.designsystem.QuietPageHeader
import ai.ralvolia.designsystem.SettingNavigationRow
import ai.ralvolia.designsystem.SettingRow
import ai.ralvolia.designsystem.StatusBadge
import ai.ralvolia.designsystem.StatusTone
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.models.User

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.net.HttpURLConnection

import kotlinx.coroutines.launch

/**
 * Stateless: a null user still composes, because each value goes through ProfileValue, which shows
 * the not-set text for null just as for an empty string.
 */
@Composable
fun AccountDetailsContent(
    user: User?,
    onBack: () -> Unit,
    onOpenSecurity: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ProfilePage(onBack = onBack, modifier = modifier) {
        QuietPageHeader(
            title = stringResource(R.string.profile_account_title),
            subtitle = stringResource(R.string.profile_account_subtitle),
        )
        // Name and email share one card with a divider between them, so the two rows read as one
        // group.
        QuietCard {
            ProfileValue(stringResource(R.string.profile_account_display_name), user?.displayName)
            ProfileDivider()
            ProfileValue(stringResource(R.string.profile_account_email), user?.email)
        }
        // The security entry only forwards onOpenSecurity; this page keeps no busy state that
        // could block it.
        QuietCard {
            SettingNavigationRow(
                title = stringResource(R.string.profile_account_security),
                icon = profilePainter(ProfileIcons.lockShield),
                onClick = onOpenSecurity,
            )
        }
    }
}

/**
 * Stacks a caption label above its value; the minimum height matches the regular control height so
 * these rows line up with the navigation rows in the other card.
 */
@Composable
private fun ProfileValue(label: String, value: String?) {
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = RalvoliaControlHeight.regular),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
    ) {
        Text(
            text = label,
            color = RalvoliaTheme.colors.contentSecondary,
            style = RalvoliaTextStyles.caption,
        )
        // Null and empty are treated alike: a displayName of "" falls to the else branch and shows
        // the not-set text in the secondary color, so a missing value looks different from a real
        // one.
        if (!value.isNullOrEmpty()) {
            Text(
                text = value,
                color = RalvoliaTheme.colors.contentPrimary,
                style = RalvoliaTextStyles.body,
            )
        } else {
            Text(
                text = stringResource(R.string.profile_not_set),
                color = RalvoliaTheme.colors.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
        }
    }
}

/** [AuthSession.user] as UI; every field read is optional, so it composes safely before a response. */
@Composable
fun AccountDetailsRoute(auth: AuthSession, onBack: () -> Unit, onOpenSecurity: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes the
    // content with the latest user, null included.
    val user by auth.user.collectAsStateWithLifecycle()
    AccountDetailsContent(user, onBack, onOpenSecurity)
}

/**
 * Account security: email and password, session revocation, sign-out and account deletion, with a
 * confirm dialog for each destructive action.
 */
@Composable
fun AccountSecurityContent(
    state: AccountSecurityUiState,
    onBack: () -> Unit,
    onSignOut: () -> Unit,
    onConfirmSignOut: () -> Unit,
    onDismissSignOut: () -> Unit,
    onDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    onDismissDelete: () -> Unit,
    onOpenPassword: () -> Unit,
    onVerifyEmail: () -> Unit,
    onRevoke: () -> Unit,
    onConfirmRevoke: () -> Unit,
    onDismissRevoke: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once so every card and the error text below use the same palette.
    val colors = RalvoliaTheme.colors

    ProfilePage(onBack = onBack, modifier = modifier) {
        QuietPageHeader(
            title = stringResource(R.string.profile_security_title),
            subtitle = stringResource(R.string.profile_security_subtitle),
        )

        QuietCard {
            // takeIf turns an empty email into null, so "" shows the not-set text just as a
            // missing email does, matching ProfileValue.
            SettingRow(
                title = stringResource(R.string.profile_account_email),
                subtitle = state.email?.takeIf { it.isNotEmpty() }
                    ?: stringResource(R.string.profile_not_set),
                icon = rememberVectorPainter(Icons.Outlined.Email),
                accessory = {
                    when (state.emailVerified) {
                        // emailVerified is three-state: true and false pick a badge, while null,
                        // meaning the account has not loaded, leaves the accessory empty.
                        true -> StatusBadge(stringResource(R.string.profile_security_email_verified), StatusTone.Success)
                        false -> StatusBadge(stringResource(R.string.profile_security_email_unverified), StatusTone.Warning)
                        null -> Unit
                    }
                },
            )
            // Compared with false rather than negated, so an unknown (null) state hides the link
            // as well as a verified one does.
            if (state.emailVerified == false) {
                // Only offered when there is something to verify.
                Text(
                    text = stringResource(R.string.profile_security_verify_email),
                    color = colors.accent,
                    fontWeight = FontWeight.SemiBold,
                    style = RalvoliaTextStyles.body,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clickable(enabled = !state.isBusy, role = Role.Button, onClick = onVerifyEmail)
                        .padding(vertical = 12.dp),
                )
            }
            ProfileDivider()
            // The title falls back to the set-password wording for both false and null, so an
            // unloaded account reads as having no password until hasPassword arrives.
            SettingNavigationRow(
                title = stringResource(
                    if (state.hasPassword == true) R.string.profile_security_change_password
                    else R.string.profile_security_set_password,
                ),
                icon = profilePainter(ProfileIcons.keyHorizontal),
                onClick = onOpenPassword,
                value = when (state.hasPassword) {
                    // A set password gets a separate wording when the email is explicitly
                    // unverified; a null emailVerified uses the plain set wording.
                    true -> stringResource(
                        if (state.emailVerified == false) R.string.profile_security_password_set_unverified
                        else R.string.profile_security_password_set,
                    )
                    false -> stringResource(R.string.profile_security_password_not_set)
                    // With hasPassword unknown, no trailing value is shown rather than a guess.
                    null -> null
                },
            )
        }

        QuietCard {
            SettingRow(
                title = stringResource(R.string.profile_security_revoke_title),
                subtitle = stringResource(R.string.profile_security_revoke_subtitle),
                icon = rememberVectorPainter(Icons.AutoMirrored.Outlined.ExitToApp),
            )
            // Disabled and dimmed to DisabledAlpha while isBusy is true; onRevoke only opens the
            // confirm dialog, and the route checks isBusy again on its own side.
            Row(
                modifier = Modifier
                    .heightIn(min = RalvoliaControlHeight.regular)
                    .clickable(enabled = !state.isBusy, role = Role.Button, onClick = onRevoke)
                    .alpha(if (state.isBusy) DisabledAlpha else 1f),
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner appears only on the row whose action is running, although every
                // action row is disabled while busy.
                if (state.isRevoking) {
                    ProfileProgress()
                }
                Text(
                    text = stringResource(R.string.profile_security_revoke_action),
                    color = colors.danger,
                    fontWeight = FontWeight.SemiBold,
                    style = RalvoliaTextStyles.body,
                )
            }
            // The confirmation line stays until the next tap on revoke, where the route resets
            // revoked to false before asking again.
            if (state.revoked) {
                Text(
                    text = stringResource(R.string.profile_security_revoke_done),
                    color = colors.contentSecondary,
                    style = RalvoliaTextStyles.secondary,
                )
            }
        }

        QuietCard {
            SettingRow(
                title = stringResource(R.string.profile_security_session_title),
                subtitle = stringResource(R.string.profile_security_session_subtitle),
                icon = rememberVectorPainter(Icons.Outlined.AccountCircle),
            )
            // Same disabled, dimmed and spinner pattern as the revoke row; onSignOut only opens
            // the sign-out dialog.
            Row(
                modifier = Modifier
                    .heightIn(min = RalvoliaControlHeight.regular)
                    .clickable(enabled = !state.isBusy, role = Role.Button, onClick = onSignOut)
                    .alpha(if (state.isBusy) DisabledAlpha else 1f),
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (state.isSigningOut) {
                    ProfileProgress()
                }
                Text(
                    text = stringResource(R.string.profile_security_sign_out),
                    color = colors.danger,
                    fontWeight = FontWeight.SemiBold,
                    style = RalvoliaTextStyles.body,
                )
            }
        }

        // The strong emphasis sets deletion apart from the other cards.
        QuietCard(emphasis = QuietCardEmphasis.Strong) {
            Text(
                text = stringResource(R.string.profile_security_delete_title),
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.cardTitle,
            )
            Text(
                text = stringResource(R.string.profile_security_delete_message),
                color = colors.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
            // Modifier order matters: alpha comes first so the dim covers the border and text too,
            // and clip comes before clickable so the press ripple stays inside the rounded shape
            // the border draws.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = RalvoliaControlHeight.regular)
                    .alpha(if (state.isBusy) DisabledAlpha else 1f)
                    .clip(RoundedCornerShape(RalvoliaRadius.md))
                    .border(1.dp, colors.danger, RoundedCornerShape(RalvoliaRadius.md))
                    .clickable(enabled = !state.isBusy, role = Role.Button, onClick = onDelete),
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (state.isDeleting) {
                    ProfileProgress()
                }
                Text(
                    text = stringResource(R.string.profile_security_delete_action),
                    color = colors.danger,
                    fontWeight = FontWeight.SemiBold,
                    style = RalvoliaTextStyles.body,
                )
            }
        }

        // One error at a time is shown below all cards, whichever action set it.
        state.error?.let { error ->
            Text(
                // DevicesStillBound is the 409 on deletion and gets its own explanation.
                text = when (error) {
                    // The when is used as an expression with no else branch, so a new
                    // AccountSecurityError subtype will not compile until it gets a branch here.
                    AccountSecurityError.DevicesStillBound ->
                        stringResource(R.string.profile_security_account_delete_first)
                    is AccountSecurityError.Message -> error.text
                },
                color = colors.danger,
                style = RalvoliaTextStyles.secondary,
            )
        }
    }

    // Dialogs are drawn outside ProfilePage; each shows while its flag is true, and the route
    // clears that flag on confirm or dismiss.
    if (state.confirmingSignOut) {
        // The sign-out dialog reuses the session card subtitle as its message and the sign-out
        // label as its confirm button.
        ProfileConfirmDialog(
            title = stringResource(R.string.profile_security_sign_out),
            message = stringResource(R.string.profile_security_session_subtitle),
            confirm = stringResource(R.string.profile_security_sign_out),
            onConfirm = onConfirmSignOut,
            onDismiss = onDismissSignOut,
        )
    }
    // Shown after the user taps the revoke row; confirming starts the revoke in the route.
    if (state.confirmingRevoke) {
        ProfileConfirmDialog(
            title = stringResource(R.string.profile_security_revoke_confirm_title),
            message = stringResource(R.string.profile_security_revoke_confirm_message),
            confirm = stringResource(R.string.profile_security_revoke_action),
            onConfirm = onConfirmRevoke,
            onDismiss = onDismissRevoke,
        )
    }
    // Confirming starts the deletion; the progress shows on the delete button, not in the dialog.
    if (state.confirmingDelete) {
        ProfileConfirmDialog(
            title = stringResource(R.string.profile_security_delete_confirm_title),
            message = stringResource(R.string.profile_security_delete_confirm_message),
            confirm = stringResource(R.string.profile_security_delete_action),
            onConfirm = onConfirmDelete,
            onDismiss = onDismissDelete,
        )
    }
}

/**
 * [AuthSession] wired to [AccountSecurityContent], refreshing the account on entry. [onSignedOut]
 * is handed to the sign-out and account deletion flows.
 */
@Composable
fun AccountSecurityRoute(
    auth: AuthSession,
    errorText: ErrorText,
    onBack: () -> Unit,
    onSignedOut: () -> Unit,
    onOpenPassword: () -> Unit,
    onVerifyEmail: () -> Unit,
) {
    // Coroutines started here are cancelled when this route leaves composition.
    val scope = rememberCoroutineScope()
    // The account supplies email, verification and password state; user is collected too only to
    // supply a fallback email.
    val account by auth.account.collectAsStateWithLifecycle()
    val user by auth.user.collectAsStateWithLifecycle()
    // Local UI state; email, verification and password fields are overwritten from `account` on
    // every render.
    val stateHolder = remember { mutableStateOf(AccountSecurityUiState()) }
    // The delegate reads and writes stateHolder.value, so each callback reads the current state
    // when it runs, and helpers given stateHolder see the same value.
    var state by stateHolder

    // Fire and forget: the screen renders from local state while the account loads.
    LaunchedEffect(Unit) { auth.refreshAccount() }

    // Falls back to the signed-in user's email when the account has none.
    AccountSecurityContent(
        state = state.copy(
            email = account?.user?.email ?: user?.email,
            emailVerified = account?.emailVerified,
            hasPassword = account?.hasPassword,
        ),
        onBack = onBack,
        onSignOut = { if (!state.isBusy) state = state.copy(confirmingSignOut = true) },
        onConfirmSignOut = {
            if (!state.isBusy) {
                state = state.copy(confirmingSignOut = false, isSigningOut = true)
                // Both the dialog and the in-progress flag change in one copy before the coroutine
                // starts, so the progress indicator shows on the same frame. The helper writes its
                // outcome into the same state holder. The launch
                // uses the composition's scope, so the work is cancelled if the screen leaves
                // composition.
                scope.launch { signOutAction(auth, onSignedOut, stateHolder) }
            }
        },
        onDismissSignOut = { state = state.copy(confirmingSignOut = false) },
        onDelete = { if (!state.isBusy) state = state.copy(confirmingDelete = true) },
        onConfirmDelete = {
            if (!state.isBusy) {
                // Same order as sign-out: the dialog closes and isDeleting is set before the
                // coroutine starts. The helper also receives errorText so a failure can become a
                // message.
                state = state.copy(confirmingDelete = false, isDeleting = true)
                scope.launch { deleteAccountAction(auth, onSignedOut, errorText, stateHolder) }
            }
        },
        onDismissDelete = { state = state.copy(confirmingDelete = false) },
        onOpenPassword = { if (!state.isBusy) onOpenPassword() },
        onVerifyEmail = { if (!state.isBusy) onVerifyEmail() },
        onRevoke = { if (!state.isBusy) state = state.copy(confirmingRevoke = true, revoked = false) },
        onConfirmRevoke = {
            if (!state.isBusy) {
                // Only the revoke path clears an earlier error before it starts; sign-out and
                // delete leave any shown error in place until their helpers change it.
                state = state.copy(confirmingRevoke = false, isRevoking = true, error = null)
                // Gets no navigation callback, unlike sign-out and delete, because revoking other
                // sessions keeps this one signed in.
                scope.launch { revokeOtherSessionsAction(auth, errorText, stateHolder) }
            }
        },
        onDismissRevoke = { state = state.copy(confirmingRevoke = false) },
    )
}

/**
 * Maps a delete failure to an [AccountSecurityError]: `409` means devices are still bound to the
 * account; everything else renders as a message through [errorText].
 */
fun accountDeletionError(
    error: Exception,
    errorText: ErrorText = ErrorText.Message,
): AccountSecurityError =
    if ((error as? ApiError)?.statusCode == HttpURLConnection.HTTP_CONFLICT) {
        // For example, an ApiError with statusCode 409 maps here, and the content shows the
        // dedicated delete-devices-first text instead of a generic message.
        AccountSecurityError.DevicesStillBound
    } else {
        // Any other status, and any exception that is not an ApiError (the safe cast yields null,
        // so the comparison is false), becomes a Message whose text comes from
        // errorText.of(error).
        AccountSecurityError.Message(errorText.of(error))
    }

/** Alpha of disabled controls. */
private const val DisabledAlpha = 0.4f
