/*
 * Shared Compose building blocks for the devices screens: a rounded panel, headings, labels,
 * buttons, text and password fields, a top bar and a title/value row. Colors come from
 * RalvoliaTheme.colors on each call. DevicePanel sets the ambient content color, which
 * PanelHeading and DevicesLabel read by default. DevicesTextField and DevicesPasswordField both
 * draw their input through DevicesBasicField, and DevicesTopBar builds its back button from
 * DevicesIconButton. The clickable rows share DisabledAlpha, so disabled controls look alike
 * wherever they appear.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Opacity for disabled DevicesTextButton and DevicesRowButton. The alpha modifier dims the whole
 * row, icon and text included, while clickable(enabled = false) stops taps.
 */
internal const val DisabledAlpha = 0.4f
/**
 * Corner radius and inner padding of DevicePanel; internal, so the rest of the module can match
 * them.
 */
internal val DevicePanelRadius = 18.dp
internal val DevicePanelInset = 18.dp

/**
 * Clip comes before background so the painted corners are rounded, and padding comes after
 * background so the inset lies inside the painted area. Children are spaced by spacing, 12dp by
 * default, and see ink as LocalContentColor.
 */
@Composable
internal fun DevicePanel(
    modifier: Modifier = Modifier,
    spacing: Dp = 12.dp,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = RalvoliaTheme.colors
    CompositionLocalProvider(LocalContentColor provides colors.ink) {
        Column(
            modifier =
                modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DevicePanelRadius))
                    .background(colors.paper)
                    .padding(DevicePanelInset),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = horizontalAlignment,
            content = content,
        )
    }
}

/**
 * Marks the text as a heading for accessibility services and takes its color from
 * LocalContentColor, so inside DevicePanel it draws in ink.
 */
@Composable
internal fun PanelHeading(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier.semantics { heading() },
        color = LocalContentColor.current,
        style = DevicesTextStyles.headline,
    )
}

/**
 * Indeterminate spinner, since no progress value is passed: 18dp across with a 2dp stroke, muted
 * by default.
 */
@Composable
internal fun DevicesProgress(
    modifier: Modifier = Modifier,
    color: Color = RalvoliaTheme.colors.muted,
) {
    CircularProgressIndicator(
        modifier = modifier.size(18.dp),
        color = color,
        strokeWidth = 2.dp,
    )
}

/**
 * The icon is decorative (null contentDescription), so screen readers announce only the text.
 * iconTint defaults to color, which defaults to the ambient content color, so one argument
 * recolors both.
 */
@Composable
internal fun DevicesLabel(
    text: String,
    icon: Painter,
    modifier: Modifier = Modifier,
    style: TextStyle = DevicesTextStyles.body,
    color: Color = LocalContentColor.current,
    iconTint: Color = color,
    iconSize: Dp = 20.dp,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = verticalAlignment,
    ) {
        Icon(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = iconTint,
        )
        Text(
            text = text,
            color = color,
            style = style,
        )
    }
}

/**
 * heightIn keeps the touch target even for short text, and clip precedes clickable so the ripple
 * stays inside the 8dp corners. fillWidth switches both width and arrangement: with false the row
 * wraps its content starting at the start edge, with true it spans the parent and centers icon and
 * text.
 */
@Composable
internal fun DevicesTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    enabled: Boolean = true,
    color: Color = RalvoliaTheme.colors.accent,
    style: TextStyle = DevicesTextStyles.body,
    fillWidth: Boolean = false,
) {
    Row(
        modifier =
            modifier
                .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                .clip(RoundedCornerShape(8.dp))
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .alpha(if (enabled) 1f else DisabledAlpha),
        horizontalArrangement =
            Arrangement.spacedBy(8.dp, if (fillWidth) Alignment.CenterHorizontally else Alignment.Start),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional icon is decorative and tinted like the text.
        if (icon != null) {
            Icon(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = color,
            )
        }
        Text(
            text = text,
            color = color,
            textAlign = TextAlign.Center,
            style = style,
        )
    }
}

/**
 * Full-width tappable row with caller-supplied content. With no clip the ripple is rectangular,
 * and minHeight defaults to the minimum touch target.
 */
@Composable
internal fun DevicesRowButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    minHeight: Dp = RalvoliaLayout.minimumTouchTarget,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .alpha(if (enabled) 1f else DisabledAlpha),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Single-line base input used by both styled fields. The decoration box stacks the placeholder and
 * the editable text at CenterStart, so they overlap instead of sitting side by side.
 */
@Composable
internal fun DevicesBasicField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val colors = RalvoliaTheme.colors
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().heightIn(min = RalvoliaControlHeight.regular),
        enabled = enabled,
        singleLine = true,
        textStyle = RalvoliaTextStyles.body.copy(color = colors.contentPrimary),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The check is on the value, not on focus, so the placeholder stays visible while
                // focused until the first character is typed. It is cut to one ellipsized line.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = colors.contentSecondary,
                        style = RalvoliaTextStyles.body,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // BasicTextField requires innerTextField to be called exactly once in the
                // decoration box, or the editable text is not shown.
                innerTextField()
            }
        },
    )
}

/**
 * Wraps DevicesBasicField in a rounded canvas-colored box with 12dp side padding and no vertical
 * padding, so its height comes from the base field's minimum. Autocorrect is off unless the caller
 * passes other options.
 */
@Composable
internal fun DevicesTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(RalvoliaTheme.colors.canvas)
                .padding(horizontal = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        DevicesBasicField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            enabled = enabled,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
        )
    }
}

/**
 * Visibility is owned by the caller: isVisible picks both the keyboard type and the masking, and
 * onToggleVisible must flip it. The focusRequester is attached only when one is given, so callers
 * can move focus here, for example after a previous field.
 */
@Composable
internal fun DevicesPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    isVisible: Boolean,
    onToggleVisible: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    val colors = RalvoliaTheme.colors
    // The label names the action the toggle will perform, hide while visible and show while
    // masked, not the current state.
    val toggleDescription =
        stringResource(
            if (isVisible) {
                R.string.devices_provision_password_hide
            } else {
                R.string.devices_provision_password_show
            },
        )

    // End padding is only 2dp because the toggle box already has touch-target size and supplies
    // its own spacing.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.canvas)
            .padding(start = 12.dp, end = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the input all width left after the fixed-size toggle.
        Box(modifier = Modifier.weight(1f)) {
            DevicesBasicField(
                value = value,
                onValueChange = onValueChange,
                placeholder = stringResource(R.string.devices_provision_password),
                enabled = enabled,
                keyboardOptions =
                    KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = if (isVisible) KeyboardType.Text else KeyboardType.Password,
                    ),
                keyboardActions = keyboardActions,
                visualTransformation =
                    if (isVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                modifier = if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier,
            )
        }
        // The toggle carries its label both as click label and content description. The icon below
        // has a null description, so the label is not announced twice.
        Box(
            modifier =
                Modifier
                    .size(RalvoliaLayout.minimumTouchTarget)
                    .clickable(
                        enabled = enabled,
                        role = Role.Button,
                        onClickLabel = toggleDescription,
                        onClick = onToggleVisible,
                    )
                    .semantics { contentDescription = toggleDescription },
            contentAlignment = Alignment.Center,
        ) {
            // Eye-slash shows while the password is visible, plain eye while it is masked.
            Icon(
                painter =
                    painterResource(
                        if (isVisible) R.drawable.devices_ic_eye_slash else R.drawable.devices_ic_eye,
                    ),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.muted,
            )
        }
    }
}

/**
 * Three children overlap in one Box: the back button at CenterStart, the optional title centered,
 * and the trailing Row at CenterEnd. The side inset is the page inset minus 6dp. When title is
 * null no heading is drawn.
 */
@Composable
internal fun DevicesTopBar(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val colors = RalvoliaTheme.colors
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                .padding(horizontal = RalvoliaLayout.pageHorizontalInset - 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        DevicesIconButton(
            icon = RalvoliaIcons.actionChevronLeft,
            contentDescription = stringResource(ai.ralvolia.designsystem.R.string.common_back),
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
        )
        if (title != null) {
            // The 56dp side padding keeps the centered title clear of the back button and of
            // narrow trailing content. It stays on one line.
            Text(
                text = title,
                modifier =
                    Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 56.dp)
                        .semantics { heading() },
                color = colors.ink,
                style = DevicesTextStyles.headline,
                maxLines = 1,
            )
        }
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.CenterVertically,
            content = trailing,
        )
    }
}

/**
 * icon is an Int resource handed to RalvoliaIcon. The button has no enabled flag, so it is always
 * clickable, and the label sits on the Box's semantics.
 */
@Composable
internal fun DevicesIconButton(
    icon: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 21.dp,
    tint: Color = RalvoliaTheme.colors.ink,
) {
    Box(
        modifier =
            modifier
                .size(RalvoliaLayout.minimumTouchTarget)
                .clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        RalvoliaIcon(icon = icon, size = iconSize, tint = tint)
    }
}

/**
 * The title keeps its natural width, a 16dp spacer follows, and the value takes the rest, aligned
 * to the end. A long value wraps inside the right side, and Top alignment keeps the first lines of
 * both texts level.
 */
@Composable
internal fun DevicesValueRow(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = title,
            color = colors.contentSecondary,
            style = RalvoliaTextStyles.secondary,
        )
        Box(modifier = Modifier.width(16.dp))
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = colors.contentPrimary,
            textAlign = TextAlign.End,
            style = RalvoliaTextStyles.secondary,
        )
    }
}
