/*
 * Shared Compose building blocks for the design system: a primary button, cards, a page header,
 * status badges, settings rows, inline notices, an unavailable-feature panel and two Modifier
 * helpers. Each composable except BrandWordmark reads colors from RalvoliaTheme.colors. Spacing,
 * radii and text styles come from the Ralvolia token objects. SettingNavigationRow is a SettingRow
 * with a fixed accessory. FeatureUnavailableView places its content inside a QuietCard with Strong
 * emphasis. The components hold no state of their own: every visible change comes from the
 * parameters the caller passes.
 */
package ai.ralvolia.designsystem

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Full-width filled button whose clicks and opacity both follow isInteractive, so a disabled
 * button and a loading button look and behave the same apart from the spinner.
 */
@Composable
public fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    height: Dp = RalvoliaControlHeight.regular,
) {
    val colors = RalvoliaTheme.colors
    // Loading counts as non-interactive, so taps made while the spinner shows do not call onClick
    // again. For example, enabled=true with isLoading=true gives false, which disables clicks and
    // draws the accent at 0.62 alpha.
    val isInteractive = enabled && !isLoading
    // The clip comes before background and clickable so the fill and ripple stay inside the
    // rounded corners. Padding comes last, so the touch area also covers the horizontal padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .clip(RoundedCornerShape(RalvoliaRadius.md))
            .background(colors.accent.copy(alpha = if (isInteractive) 1f else 0.62f))
            .clickable(
                enabled = isInteractive,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = RalvoliaSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner replaces the icon, so an icon passed together with isLoading=true is not
        // drawn. The label text shows in every state.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colors.onAccent,
                strokeWidth = 2.dp,
            )
        } else if (icon != null) {
            // The icon is decorative: the Text beside it carries the accessible label.
            Icon(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.onAccent,
            )
        }
        Text(
            text = text,
            color = colors.onAccent,
            style = RalvoliaTextStyles.cardTitle,
        )
    }
}

/**
 * Full-width Column on a clipped, rounded background chosen by emphasis and inset by
 * RalvoliaLayout.cardInset. The caller's children get sm spacing between them and start alignment.
 */
@Composable
public fun QuietCard(
    modifier: Modifier = Modifier,
    emphasis: QuietCardEmphasis = QuietCardEmphasis.Standard,
    radius: Dp = RalvoliaRadius.lg,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // Each emphasis value maps to one surface color from the theme.
    val containerColor = when (emphasis) {
        QuietCardEmphasis.Standard -> colors.surface
        QuietCardEmphasis.Strong -> colors.surfaceStrong
        QuietCardEmphasis.Raised -> colors.surfaceRaised
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radius))
            .background(containerColor)
            .padding(RalvoliaLayout.cardInset),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
public fun BrandWordmark(modifier: Modifier = Modifier) {
    // The caller's modifier comes before width in the chain, so a width or size the caller sets
    // constrains the 112dp. The string resource gives screen readers a label for the image.
    Image(
        painter = painterResource(R.drawable.ralvolia_wordmark),
        contentDescription = stringResource(R.string.brand_wordmark_accessibility),
        modifier = modifier.width(112.dp),
    )
}

/**
 * Title is marked as a heading for accessibility navigation. The wordmark and the text block are
 * separated by lg, and the title and subtitle by sm.
 */
@Composable
public fun QuietPageHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    showsWordmark: Boolean = true,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
    ) {
        // When showsWordmark is false, the outer Column has a single child, so no lg gap appears
        // above the title.
        if (showsWordmark) BrandWordmark()
        Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm)) {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                color = colors.contentPrimary,
                style = RalvoliaTextStyles.screenTitle,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colors.contentSecondary,
                    style = RalvoliaTextStyles.body,
                )
            }
        }
    }
}

@Composable
public fun StatusBadge(
    text: String,
    tone: StatusTone,
    modifier: Modifier = Modifier,
    showsBackground: Boolean = false,
) {
    val colors = RalvoliaTheme.colors
    // A single tone color drives the dot, the text and, when showsBackground is true, the pill
    // fill at 10% alpha.
    val color = when (tone) {
        StatusTone.Neutral -> colors.contentSecondary
        StatusTone.Accent -> colors.accent
        StatusTone.Success -> colors.success
        StatusTone.Warning -> colors.warning
        StatusTone.Danger -> colors.danger
    }
    // With showsBackground false, then() adds an empty Modifier, so the badge gets no minimum
    // height, clip or padding.
    Row(
        modifier = modifier
            .then(
                if (showsBackground) {
                    Modifier
                        .heightIn(min = RalvoliaControlHeight.compact)
                        .clip(CircleShape)
                        .background(color.copy(alpha = 0.10f))
                        .padding(horizontal = RalvoliaSpacing.sm)
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(RalvoliaSpacing.sm)
                .clip(CircleShape)
                .background(color),
        )
        Text(
            text = text,
            color = color,
            style = RalvoliaTextStyles.caption,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Row with a minimum height of 66dp that becomes clickable only when onClick is given. The icon is
 * centred in a fixed 32dp box so titles line up across rows whatever the icon size.
 */
@Composable
public fun SettingRow(
    title: String,
    icon: Painter,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    accessory: @Composable () -> Unit = {},
) {
    val colors = RalvoliaTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 66.dp),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(RalvoliaLayout.iconRegular),
                tint = colors.contentPrimary,
            )
        }
        // weight(1f) gives the text all the width the icon box and accessory leave over. The
        // accessory therefore sits at the trailing edge, and long titles wrap instead of pushing
        // it off.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs)) {
            Text(text = title, style = RalvoliaTextStyles.body, color = colors.contentPrimary, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) {
                Text(text = subtitle, style = RalvoliaTextStyles.caption, color = colors.contentSecondary)
            }
        }
        // The default accessory is an empty lambda, so plain rows draw nothing after the text.
        accessory()
    }
}

@Composable
public fun SettingNavigationRow(
    title: String,
    icon: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    value: String? = null,
) {
    val colors = RalvoliaTheme.colors
    // Always passes a non-null onClick, so every navigation row is clickable. The accessory shows
    // the optional value followed by a chevron, which the AutoMirrored icon flips in right-to-left
    // layouts.
    SettingRow(
        title = title,
        subtitle = subtitle,
        icon = icon,
        modifier = modifier,
        onClick = onClick,
        accessory = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (value != null) {
                    Text(text = value, color = colors.contentSecondary, style = RalvoliaTextStyles.secondary)
                }
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.contentSecondary,
                )
            }
        },
    )
}

@Composable
public fun InlineNotice(
    message: String,
    tone: NoticeTone,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) {
    val colors = RalvoliaTheme.colors
    // The tint colors the icon and, at 10% alpha, the background. The message text stays
    // contentPrimary for every tone.
    val tint = when (tone) {
        NoticeTone.Info -> colors.accent
        NoticeTone.Warning -> colors.warning
        NoticeTone.Error -> colors.danger
    }
    // Top alignment keeps the icon level with the first line when the message wraps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RalvoliaRadius.md))
            .background(tint.copy(alpha = 0.10f))
            .padding(RalvoliaSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            painter = rememberVectorPainter(if (tone == NoticeTone.Info) Icons.Filled.Info else Icons.Filled.Warning),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = colors.contentPrimary,
            style = RalvoliaTextStyles.secondary,
        )
        // The retry link appears only when onRetry is given, and it is exposed with the button
        // role.
        if (onRetry != null) {
            Text(
                text = stringResource(R.string.common_retry),
                modifier = Modifier.clickable(role = Role.Button, onClick = onRetry),
                color = colors.accent,
                style = RalvoliaTextStyles.secondary,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
public fun FeatureUnavailableView(
    title: String,
    message: String,
    icon: Painter,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // Strong emphasis picks surfaceStrong. The inner Column is the card's only child, so its md
    // spacing replaces the card's sm spacing for these items.
    QuietCard(emphasis = QuietCardEmphasis.Strong, modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md)) {
            Icon(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(RalvoliaLayout.iconLarge),
                tint = colors.accent,
            )
            Text(text = title, style = RalvoliaTextStyles.cardTitle, color = colors.contentPrimary)
            Text(text = message, style = RalvoliaTextStyles.body, color = colors.contentSecondary)
        }
    }
}


/**
 * Shadow comes before clip, because a clip placed first would also cut off the shadow drawn
 * outside the shape. The shape is then clipped and filled with the card color, and a 0.5dp border
 * at 6% ink alpha is drawn on the same shape.
 */
public fun Modifier.ralvoliaFloatingBar(shape: Shape, colors: RalvoliaColorScheme): Modifier = this
    .shadow(
        elevation = 10.dp,
        shape = shape,
        ambientColor = Color.Black.copy(alpha = 0.10f),
        spotColor = Color.Black.copy(alpha = 0.14f),
    )
    .clip(shape)
    .background(colors.card)
    .border(width = 0.5.dp, color = colors.ink.copy(alpha = 0.06f), shape = shape)

/**
 * defaultMinSize raises the minimum to the touch-target size only when the incoming constraints
 * set no minimum, so an explicit size set earlier in the chain still applies.
 */
public fun Modifier.minimumTouchTarget(): Modifier = defaultMinSize(
    minWidth = RalvoliaLayout.minimumTouchTarget,
    minHeight = RalvoliaLayout.minimumTouchTarget,
)
