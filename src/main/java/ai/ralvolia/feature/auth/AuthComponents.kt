/*
 * Shared Compose building blocks for the sign-in screens: a page scaffold, message lines, text
 * actions and input fields built on design-system components. AuthPage draws a fixed top row
 * holding a close-or-back word, then a scrolling column that puts QuietPageHeader above whatever
 * the caller passes as content, which is where the fields and rows below are meant to go. Every
 * field is stateless: the caller supplies the current value, receives edits through onValueChange,
 * and gets onDone from the keyboard action. Autofill content types are attached through semantics,
 * so the system knows which field is an email, a password or a new password.
 */
package ai.ralvolia.feature.auth

import ai.ralvolia.designsystem.CodeDigitsField
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietPageHeader
import ai.ralvolia.designsystem.QuietTextField

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The top row sits outside the scrolling column, so the close/back word stays put while the form
 * scrolls. The caller's modifier applies only to the outer column.
 */
@Composable
fun AuthPage(
    title: String,
    topAction: AuthTopAction,
    onTopAction: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    showsWordmark: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Sits on `background`. Content is top-anchored and scrolls;
    // `imePadding` keeps it clear of the keyboard while the IME is up.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(RalvoliaTheme.colors.background)
            .imePadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = RalvoliaSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Close shows the close word, and every other AuthTopAction value shows back. A tap
            // calls onTopAction in both cases, so the caller decides what each word does.
            Text(
                text = stringResource(
                    if (topAction == AuthTopAction.Close) {
                        ai.ralvolia.designsystem.R.string.common_close
                    } else {
                        ai.ralvolia.designsystem.R.string.common_back
                    },
                ),
                modifier = Modifier
                    // The padding around the word enlarges its touch target.
                    .clickable(
                        role = Role.Button,
                        onClick = onTopAction,
                    )
                    .padding(horizontal = RalvoliaSpacing.md, vertical = 14.dp),
                color = RalvoliaTheme.colors.accent,
                style = RalvoliaTextStyles.body,
            )
        }
        // Padding comes after verticalScroll, so the inset scrolls along with the content. A
        // single Dp pads all four sides. spacedBy puts an lg gap between the header and each child
        // that content emits.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(RalvoliaLayout.pageHorizontalInset),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
        ) {
            // The header is the first child, so an lg gap also separates it from the first content
            // item.
            QuietPageHeader(title = title, subtitle = subtitle, showsWordmark = showsWordmark)
            content()
        }
    }
}

@Composable
fun AuthError(message: String?) {
    // Only null hides the line. Because nothing is emitted then, the parent's spacedBy adds no gap
    // for it.
    if (message != null) {
        Text(
            text = message,
            color = RalvoliaTheme.colors.danger,
            style = RalvoliaTextStyles.secondary,
        )
    }
}

@Composable
fun AuthInfo(message: String?) {
    // Laid out like AuthError but in the secondary content colour, for neutral notices rather than
    // failures.
    if (message != null) {
        Text(
            text = message,
            color = RalvoliaTheme.colors.contentSecondary,
            style = RalvoliaTextStyles.secondary,
        )
    }
}

// ── Field primitives ─────────────────────────────────────────────────
// Thin wrappers over the design-system `QuietTextField`.

@Composable
fun AuthTextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // When disabled, the text is greyed, and clickable(enabled = false) also ignores taps.
    val colors = RalvoliaTheme.colors
    val textColor = if (enabled) colors.accent else colors.contentSecondary
    // clickable comes before padding, so the padded area counts as touchable. heightIn keeps the
    // target at least 48dp tall even for one short line.
    Text(
        text = text,
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 4.dp, vertical = 12.dp),
        color = textColor,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        style = RalvoliaTextStyles.body,
    )
}

@Composable
fun AuthActionRow(content: @Composable RowScope.() -> Unit) {
    // Children are centred as a group with md gaps between them, rather than stretched to fill the
    // width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A 1dp full-width rule in the theme's `border` colour, placed between
 * adjacent fields.
 */
@Composable
fun AuthFieldDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(RalvoliaTheme.colors.border),
    )
}

@Composable
fun AuthEmailField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Done,
) {
    // The localized label is used as the placeholder. No separate floating label is drawn.
    val emailLabel = stringResource(R.string.login_email)
    // Semantics are chained onto the caller's modifier, so the caller's own modifiers are kept.
    // Both the Done and Go keyboard actions call onDone. With ImeAction.Next no handler is given,
    // so the default focus move applies.
    QuietTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = emailLabel,
        modifier = modifier.semantics { contentType = ContentType.EmailAddress },
        enabled = enabled,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }, onGo = { onDone() }),
    )
}

@Composable
fun AuthPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isVisible: Boolean,
    onToggleVisible: () -> Unit,
    enabled: Boolean,
    isNew: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    imeAction: ImeAction = ImeAction.Done,
) {
    // Show/hide sits beside the field as a quiet text action.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field all the width the show/hide text does not take.
        Box(modifier = Modifier.weight(1f)) {
            // The caller's modifier lands on the text field, not on the Row. A focus requester is
            // chained on only when one is supplied, and otherwise an empty Modifier keeps the
            // chain unchanged.
            QuietTextField(
                value = value,
                onValueChange = onValueChange,
                placeholder = placeholder,
                modifier = modifier
                    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                    .semantics {
                        // isNew picks NewPassword, letting autofill tell a password being created
                        // apart from one being entered.
                        contentType = if (isNew) ContentType.NewPassword else ContentType.Password
                    },
                enabled = enabled,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = imeAction,
                ),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                visualTransformation = if (isVisible) VisualTransformation.None else PasswordVisualTransformation(),
            )
        }
        // The label reflects the current isVisible. Tapping calls onToggleVisible, and the parent
        // must flip isVisible, which swaps between plain text and PasswordVisualTransformation.
        // The keyboard's onDone here reacts only to the Done action.
        AuthTextAction(
            text = stringResource(
                if (isVisible) R.string.login_hide_password else R.string.login_show_password,
            ),
            onClick = onToggleVisible,
        )
    }
}

@Composable
fun AuthCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    isError: Boolean,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    // Pure delegation. The localized description gives screen readers a name for the code boxes,
    // and isError is passed through so the boxes can show the error state.
    CodeDigitsField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        isError = isError,
        contentDescription = stringResource(R.string.login_code_field),
        modifier = modifier,
        focusRequester = focusRequester,
    )
}

/** The inline "by continuing" legal line. */
@Composable
fun AuthLegalLine() {
    // Full width with centred text, so the legal line stays centred whatever its length or locale.
    Text(
        text = stringResource(R.string.login_legal_continue),
        modifier = Modifier.fillMaxWidth(),
        color = RalvoliaTheme.colors.contentSecondary,
        textAlign = TextAlign.Center,
        style = RalvoliaTextStyles.caption,
    )
}
