/*
 * Shared Compose pieces for the profile screens, all coloured from RalvoliaTheme and most sized
 * against the layout's minimum touch target. ProfilePage puts several of them together: it fills
 * the screen with the theme background, pads for the safe-drawing insets, keeps ProfileTopBar
 * fixed at the top and scrolls only the content column below it. The bars, buttons, choice rows,
 * switch and dialogs hold no state of their own. The caller owns any selected, checked, enabled or
 * shown flag, passes it in on each recomposition and changes it from the callbacks.
 * ProfileTextButton and the switch show disabled states by lowering the alpha of theme colours.
 */
package ai.ralvolia.feature.profile

import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.QuietCard
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * PaddingValues with a single value puts the same inset on all four sides, which matches the
 * padding ProfilePage gives its scrolling column.
 */
val ProfilePagePadding = PaddingValues(RalvoliaLayout.pageHorizontalInset)

/**
 * A thin wrapper around painterResource that loads a drawable by its resource id; being
 * composable, it can only be called during composition.
 */
@Composable
internal fun profilePainter(id: Int): Painter = painterResource(id)

/**
 * Only the inner back control is clickable, not the whole bar, so taps on the empty middle or on
 * the trailing slot never reach onBack.
 */
@Composable
internal fun ProfileTopBar(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    showsChevron: Boolean = true,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val colors = RalvoliaTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .padding(horizontal = RalvoliaSpacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping before clickable keeps the press ripple inside the 8dp rounded corners. Padding
        // after clickable sits inside the tappable area, so it widens the touch target.
        Row(
            modifier = Modifier
                .heightIn(min = RalvoliaLayout.minimumTouchTarget)
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onBack)
                .padding(horizontal = RalvoliaSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron has no content description because the label beside it is already read
            // out; hiding the chevron leaves the text-only back label.
            if (showsChevron) {
                Icon(
                    painter = painterResource(RalvoliaIcons.actionChevronLeft),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = colors.accent,
                )
            }
            Text(
                text = stringResource(R.string.profile_back),
                color = colors.accent,
                style = ProfileTextStyles.body,
            )
        }
        // The weighted spacer takes all the width left over, which pushes the trailing slot to the
        // end edge; with the default empty trailing content it just fills the space.
        Spacer(Modifier.weight(1f))
        trailing()
    }
}

/**
 * Uses the same height and horizontal padding as ProfileTopBar, so swapping one bar for the other
 * keeps the content below it in place, but this one has no trailing slot.
 */
@Composable
internal fun ProfileCloseBar(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .padding(horizontal = RalvoliaSpacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileTextButton(
            text = stringResource(R.string.profile_close),
            onClick = onClose,
            style = ProfileTextStyles.body,
        )
    }
}

/**
 * The default colour is read from the current theme when the caller leaves it out, so it follows
 * theme changes.
 */
@Composable
internal fun ProfileTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = RalvoliaTheme.colors.accent,
    enabled: Boolean = true,
    style: TextStyle = ProfileTextStyles.body,
    horizontalPadding: Dp = RalvoliaSpacing.sm,
) {
    Box(
        modifier = modifier
            .heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = if (enabled) color else color.copy(alpha = 0.4f),
            style = style,
        )
    }
}

/**
 * A scrollable page with the back row pinned above the scrolling content.
 */
@Composable
internal fun ProfilePage(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column always aligns to Start; the horizontalAlignment parameter is passed only to
    // the scrolling column. The insets are applied here, so both the bar and the content stay
    // clear of system bars and cutouts.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(RalvoliaTheme.colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        ProfileTopBar(onBack = onBack)
        // verticalScroll comes before padding, so the padding belongs to the scrolled content: the
        // bottom inset is reached only after scrolling to the end. spacedBy puts an lg gap between
        // each pair of children that content emits.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(RalvoliaLayout.pageHorizontalInset),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
            horizontalAlignment = horizontalAlignment,
        ) {
            content()
        }
    }
}

@Composable
internal fun ProfileDivider(modifier: Modifier = Modifier) {
    // A half-pixel-density-thin rule in the theme border colour, giving a hairline separator
    // between rows.
    HorizontalDivider(
        modifier = modifier,
        thickness = 0.5.dp,
        color = RalvoliaTheme.colors.border,
    )
}

/**
 * An indeterminate spinner, 20dp square unless the caller passes another size, with a thin 2dp
 * stroke in the secondary content colour.
 */
@Composable
internal fun ProfileProgress(modifier: Modifier = Modifier, size: Dp = 20.dp) {
    CircularProgressIndicator(
        modifier = modifier.size(size),
        color = RalvoliaTheme.colors.contentSecondary,
        strokeWidth = 2.dp,
    )
}

/** A loading row with a small spinner and a status label. */
@Composable
internal fun ProfileLoadingCard(
    text: String,
    modifier: Modifier = Modifier,
    minHeight: Dp = RalvoliaControlHeight.prominent,
) {
    // The prominent minimum height keeps the card from shrinking to the spinner's 20dp when the
    // label is short.
    QuietCard(modifier = modifier) {
        Row(
            modifier = Modifier.heightIn(min = minHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
        ) {
            ProfileProgress()
            Text(
                text = text,
                color = RalvoliaTheme.colors.contentSecondary,
                style = RalvoliaTextStyles.body,
            )
        }
    }
}

@Composable
internal fun ProfileSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = RalvoliaTheme.colors
    // Only the unchecked disabled colours are overridden here; a disabled switch that is checked
    // falls back to the SwitchDefaults colours.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = colors.accent,
            checkedBorderColor = colors.accent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = colors.border,
            uncheckedBorderColor = colors.border,
            disabledUncheckedThumbColor = Color.White.copy(alpha = 0.7f),
            disabledUncheckedTrackColor = colors.border.copy(alpha = 0.5f),
            disabledUncheckedBorderColor = colors.border.copy(alpha = 0.5f),
        ),
    )
}

@Composable
internal fun ProfileCheckmark(modifier: Modifier = Modifier) {
    Icon(
        painter = rememberVectorPainter(Icons.Filled.Check),
        contentDescription = null,
        modifier = modifier.size(20.dp),
        tint = RalvoliaTheme.colors.accent,
    )
}

@Composable
internal fun ProfileChevron(modifier: Modifier = Modifier) {
    Icon(
        painter = rememberVectorPainter(Icons.AutoMirrored.Filled.KeyboardArrowRight),
        contentDescription = null,
        modifier = modifier.size(18.dp),
        tint = RalvoliaTheme.colors.contentSecondary,
    )
}

/** A choice row: full-width tap target with the given content and a trailing checkmark when selected. */
@Composable
internal fun ProfileChoiceRow(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The selected semantics property lets accessibility services report the chosen row, even
    // though the only visible mark is the checkmark.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = RalvoliaControlHeight.regular)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                this.selected = selected
            },
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkmark is added after the content inside the same spaced row. It reaches the end
        // edge only if the content fills the width, for example with a weighted element.
        content()
        if (selected) {
            ProfileCheckmark()
        }
    }
}

/** A confirmation dialog; the confirm action is tinted as destructive unless [destructive] is false. */
@Composable
internal fun ProfileConfirmDialog(
    title: String,
    message: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = true,
) {
    val colors = RalvoliaTheme.colors
    // Tapping outside and the cancel button both call onDismiss. Neither button closes the dialog
    // by itself: it stays on screen until the caller stops composing it, so onConfirm has to clear
    // the caller's flag too.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title) },
        text = { Text(text = message) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    text = confirm,
                    color = if (destructive) colors.danger else colors.accent,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.profile_cancel), color = colors.accent)
            }
        },
        containerColor = colors.card,
        titleContentColor = colors.ink,
        textContentColor = colors.contentSecondary,
    )
}

/** A simple alert with a single dismiss action. */
@Composable
internal fun ProfileAlert(
    title: String,
    onDismiss: () -> Unit,
    message: String? = null,
) {
    val colors = RalvoliaTheme.colors
    // The OK button reuses onDismiss, so confirming and tapping outside behave the same and the
    // caller handles only one callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title) },
        text = if (message != null) {
            { Text(text = message) }
        } else {
            // A null text slot makes AlertDialog leave out the body area entirely, so an alert
            // without a message shows only the title and button.
            null
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.profile_ok), color = colors.accent)
            }
        },
        containerColor = colors.card,
        titleContentColor = colors.ink,
        textContentColor = colors.contentSecondary,
    )
}

@Composable
internal fun ProfileDot(color: Color, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) rounds each corner by 50 percent of the size, which turns the 8dp
    // square into a circle of the given colour.
    Box(
        modifier = modifier
            .size(8.dp)
            .clip(RoundedCornerShape(50))
            .background(color),
    )
}
