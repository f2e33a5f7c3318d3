/*
 * Hosts the multi-step sign-in screen and a signed-out placeholder. LoginRoute collects the
 * session phase, connectivity, remembered email and last sign-in method, then builds an
 * AuthFlowState that survives recreation by saving only its snapshot. The current flow step picks
 * which content composable is drawn, and each screen's callbacks go back into the flow. Two
 * effects watch the flow: one closes the route when the flow finishes or the session becomes
 * authenticated while the flow is not holding it open, and one fills in the remembered email.
 * LoginRequired is a static screen with a sign-in button for signed-out states.
 */
package ai.ralvolia.feature.auth

import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.ConnectivityStore
import ai.ralvolia.appcore.ErrorText
import ai.ralvolia.designsystem.BrandWordmark
import ai.ralvolia.designsystem.FeatureUnavailableView
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.PrimaryButton

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun LoginRoute(
    auth: AuthSession,
    connectivity: ConnectivityStore,
    errorText: ErrorText,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is cancelled when LoginRoute leaves composition, and it is passed to every
    // AuthFlowState built here, so any work the flow starts in it ends with the screen.
    val scope = rememberCoroutineScope()
    val phase by auth.phase.collectAsStateWithLifecycle()
    val online by connectivity.isOnline.collectAsStateWithLifecycle()
    val rememberedEmail by auth.rememberedEmail.collectAsStateWithLifecycle()
    // These strings are resolved during composition because stringResource is composable. The
    // error-mapping lambda in newFlow runs later, outside composition, so it can only use the
    // captured values.
    val emailLocale = stringResource(R.string.login_email_locale)
    val genericError = stringResource(R.string.login_failed_generic)
    val networkError = stringResource(R.string.login_failed_network)
    val signInMethod by auth.lastSignInMethod.collectAsStateWithLifecycle()

    // Reads auth.rememberedEmail.value at creation time instead of the collected state, so a flow
    // restored after recreation starts from the session's current value.
    fun newFlow() = AuthFlowState(
        auth.asFlowBackend(),
        scope,
        { error, action -> authErrorMessage(error, action, errorText, genericError, networkError) },
        emailLocale,
        auth.rememberedEmail.value,
    )

    // Only the snapshot is saved; restoring builds a fresh flow and applies it.
    val saver = Saver(
        save = { state: AuthFlowState -> state.snapshot().toList() },
        restore = { saved -> newFlow().apply { restore(AuthFlowSnapshot.fromList(saved)) } },
    )
    // Keyed on auth, so passing a different AuthSession drops the saved flow and builds a new one
    // instead of reusing state from the old session.
    val flow = rememberSaveable(auth, saver = saver) { newFlow() }
    // Clears secrets when the flow leaves composition or is replaced because auth changed, so
    // password fields do not outlive the screen that owns them.
    DisposableEffect(flow) {
        onDispose { flow.clearSecrets() }
    }
    // holdsOpen and isFinished are keys as well as phase, so the check runs again when any of them
    // changes. With phase Authenticated and holdsOpen false, the route closes at once. With
    // holdsOpen true, it stays open until isFinished becomes true.
    LaunchedEffect(phase, flow.holdsOpen, flow.isFinished) {
        if (flow.isFinished || (phase == AuthSession.Phase.Authenticated && !flow.holdsOpen)) {
            onClose()
        }
    }
    // Only fills the email while the field is empty and the flow is on Entry, so a late remembered
    // value never overwrites what the user typed or changes the email mid-flow.
    LaunchedEffect(rememberedEmail) {
        if (flow.email.isEmpty() && flow.step == AuthFlowState.Step.Entry) {
            flow.updateEmail(rememberedEmail)
        }
    }
    // Disabled on Entry so system back is not consumed there and falls through to whatever back
    // handling encloses this route.
    BackHandler(enabled = flow.step != AuthFlowState.Step.Entry) { flow.back() }
    val contentModifier = modifier
        .background(RalvoliaTheme.colors.background)
        .windowInsetsPadding(WindowInsets.safeDrawing)
    // back() returning false means there is no earlier step, so the on-screen back arrow closes
    // the route instead.
    val onBack: () -> Unit = { if (!flow.back()) onClose() }
    // Exactly one screen is shown per step, and each screen's UI state is rebuilt from the flow on
    // every recomposition.
    when (flow.step) {
        // Continue only reaches the flow while online. An offline tap does nothing, and the screen
        // gets isOnline to show why.
        AuthFlowState.Step.Entry -> EmailEntryContent(
            EmailEntryUiState(
                email = flow.email,
                isSending = flow.isBusy,
                isOnline = online,
                errorMessage = flow.errorMessage,
                prefersPassword = signInMethod == AuthSession.SignInMethod.Password,
            ),
            flow::updateEmail,
            { if (online) flow.continueWithEmail() },
            flow::usePassword,
            onClose,
            contentModifier,
        )
        // Login and reset codes share one screen. The purpose is derived from the step, and
        // codeResent turns into a one-off info message.
        AuthFlowState.Step.Code, AuthFlowState.Step.ResetCode -> CodeContent(
            CodeUiState(
                email = flow.email,
                purpose = if (flow.step == AuthFlowState.Step.Code) CodePurpose.Login else CodePurpose.Reset,
                code = flow.code,
                isVerifying = flow.isBusy,
                isResending = flow.isResending,
                resendSeconds = flow.resendSeconds,
                isOnline = online,
                errorMessage = flow.errorMessage,
                infoMessage = if (flow.codeResent) stringResource(R.string.login_code_resent) else null,
                isExpired = flow.codeExpired,
            ),
            flow::updateCode,
            { if (online) flow.resend() },
            flow::usePassword,
            flow::changeEmail,
            onBack,
            contentModifier,
        )
        // The email is still editable here, because updateEmail is passed alongside the password
        // callbacks.
        AuthFlowState.Step.Password -> PasswordLoginContent(
            PasswordLoginUiState(
                email = flow.email,
                password = flow.password,
                isPasswordVisible = flow.isPasswordVisible,
                isBusy = flow.isBusy,
                isOnline = online,
                errorMessage = flow.errorMessage,
                notice = flow.passwordNotice,
            ),
            flow::updateEmail,
            flow::updatePassword,
            flow::togglePasswordVisible,
            { if (online) flow.signInWithPassword() },
            flow::forgotPassword,
            onBack,
            contentModifier,
        )
        // finish is the second-to-last callback, which lets the user leave the new-account step,
        // and NewAccountUiState carries no online flag.
        AuthFlowState.Step.NewAccount -> NewAccountContent(
            NewAccountUiState(
                displayName = flow.displayName,
                password = flow.password,
                passwordConfirmation = flow.passwordConfirmation,
                isPasswordVisible = flow.isPasswordVisible,
                isSaving = flow.isBusy,
                errorMessage = flow.errorMessage,
            ),
            flow::updateDisplayName,
            flow::updatePassword,
            flow::updatePasswordConfirmation,
            flow::togglePasswordVisible,
            flow::saveNewAccount,
            flow::finish,
            contentModifier,
        )
        // The arguments are positional: email, busy flag, online flag, error message.
        AuthFlowState.Step.ForgotEmail -> ForgotPasswordContent(
            ForgotPasswordUiState(flow.email, flow.isBusy, online, flow.errorMessage),
            flow::updateEmail,
            { if (online) flow.sendResetCode() },
            onBack,
            contentModifier,
        )
        // Saving a new password is gated on connectivity in the same way as the other network
        // actions.
        AuthFlowState.Step.NewPassword -> NewPasswordContent(
            NewPasswordUiState(
                password = flow.password,
                passwordConfirmation = flow.passwordConfirmation,
                isPasswordVisible = flow.isPasswordVisible,
                isSaving = flow.isBusy,
                isOnline = online,
                errorMessage = flow.errorMessage,
            ),
            flow::updatePassword,
            flow::updatePasswordConfirmation,
            flow::togglePasswordVisible,
            { if (online) flow.saveNewPassword() },
            onBack,
            contentModifier,
        )
    }
}

/**
 * Signed-out placeholder: the [BrandWordmark], a [FeatureUnavailableView] built
 * from [title] and [message], and a sign-in [PrimaryButton] that calls [onSignIn].
 */
@Composable
fun LoginRequired(
    title: String,
    message: String,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column scrolls so the sign-in button stays reachable when the wordmark and message are
    // taller than the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(RalvoliaTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(RalvoliaLayout.pageHorizontalInset),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
    ) {
        BrandWordmark()

        FeatureUnavailableView(
            title = title,
            message = message,
            icon = rememberVectorPainter(Icons.Filled.AccountCircle),
        )

        PrimaryButton(
            text = stringResource(R.string.account_sign_in),
            onClick = onSignIn,
            icon = rememberVectorPainter(Icons.Filled.Person),
        )
    }
}
