/*
 * Stateless Compose pieces for a sheet-style editing screen: a pill-shaped voice control, a busy
 * capsule of the same size, a cancel/title/confirm top bar, and a card-like form section holding
 * borderless multi-line fields separated by hairlines. Each piece reads `RalvoliaTheme.colors`
 * when it composes and keeps no state, so the caller owns every value and callback. The voice
 * button and the processing capsule share one size so a screen can swap one for the other without
 * the layout shifting. The top bar's custom layout depends on its children being composed in the
 * fixed order cancel, title, confirm.
 */
package ai.ralvolia.feature.spark

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Both capsules use these sizes: the width is only a minimum, so a long title widens the pill,
 * while the height stays fixed.
 */
private val VoiceEntryMinWidth = 148.dp
private val VoiceEntryHeight = 60.dp

@Composable
fun SparkVoiceEntryButton(
    title: String,
    isRecording: Boolean,
    isEnabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip comes before the background and the clickable, so the fill and the ripple stay
    // inside the pill. The padding comes after the clickable, so the whole pill, edges included,
    // takes taps. When disabled, the pill is filled with `contentSecondary` and ignores taps, but
    // the icon still follows `isRecording`.
    val colors = RalvoliaTheme.colors
    Row(
        modifier = modifier
            .widthIn(min = VoiceEntryMinWidth)
            .height(VoiceEntryHeight)
            .clip(CircleShape)
            .background(if (isEnabled) colors.accent else colors.contentSecondary)
            .clickable(enabled = isEnabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = RalvoliaSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is a stop glyph while recording and a mic otherwise. It has no content
        // description because the title text next to it already names the action.
        Icon(
            painter = painterResource(if (isRecording) R.drawable.spark_ic_stop else R.drawable.spark_ic_mic),
            contentDescription = null,
            modifier = Modifier.size(RalvoliaLayout.iconRegular),
            tint = colors.onAccent,
        )
        Text(
            text = title,
            color = colors.onAccent,
            style = RalvoliaTextStyles.cardTitle,
        )
    }
}

/**
 * Has no click handler. `mergeDescendants` makes the spinner and the title read as a single
 * accessibility node.
 */
@Composable
fun SparkVoiceProcessingCapsule(
    title: String,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Row(
        modifier = modifier
            .widthIn(min = VoiceEntryMinWidth)
            .height(VoiceEntryHeight)
            .clip(CircleShape)
            .background(colors.accent)
            .padding(horizontal = RalvoliaSpacing.md)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No progress value is passed, so the spinner is indeterminate.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = colors.onAccent,
            strokeWidth = 2.dp,
        )
        Text(
            text = title,
            color = colors.onAccent,
            style = RalvoliaTextStyles.cardTitle,
        )
    }
}

/**
 * Cancel · centered title · confirm. Edge actions are text-only bar buttons; the title is kept
 * centered on the bar but pushed aside so it never overlaps either edge action.
 */
@Composable
fun SparkSheetTopBar(
    title: String,
    confirmTitle: String,
    confirmEnabled: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Layout(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = RalvoliaSpacing.xs),
        measurePolicy = remember {
            // The policy is remembered with no keys, so it is built once. It reads children by
            // index: 0 is cancel, 1 is the title and 2 is confirm, matching the order in
            // `content`.
            MeasurePolicy { measurables, constraints ->
                val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
                val cancel = measurables[0].measure(looseConstraints)
                val confirm = measurables[2].measure(looseConstraints)

                // The gap is the space kept between the title and each edge button.
                val gap = RalvoliaSpacing.xs.roundToPx()
                val width = constraints.maxWidth
                // Worked example: width 360, cancel 80, confirm 70, gap 4 give edgeUsed 158. The
                // title is then limited to 202, and `maxLines = 1` with an ellipsis shortens
                // anything longer.
                val edgeUsed = cancel.width + confirm.width + gap * 2
                val titleMaxWidth = (width - edgeUsed).coerceAtLeast(0)
                val title = measurables[1].measure(looseConstraints.copy(maxWidth = titleMaxWidth))
                // The bar is as tall as its tallest child, and never shorter than the 56dp minimum
                // set on the modifier.
                val height = maxOf(constraints.minHeight, cancel.height, confirm.height, title.height)

                layout(width, height) {
                    cancel.placeRelative(0, (height - cancel.height) / 2)
                    // `placeRelative` mirrors these positions in right-to-left layouts, so cancel
                    // and confirm swap sides there.
                    confirm.placeRelative(width - confirm.width, (height - confirm.height) / 2)

                    // The title is centered on the full bar width, then clamped between the two
                    // edge buttons. With the numbers above and a 150-wide title, the centre is
                    // 105, which lies within [84, 136], so the title stays centered. If cancel
                    // were 120 wide, the minimum would become 124 and the title would shift right.
                    // The upper bound is raised to at least the lower bound because `coerceIn`
                    // throws when the maximum is below the minimum.
                    val titleX = ((width - title.width) / 2).coerceIn(
                        minimumValue = cancel.width + gap,
                        maximumValue = (width - confirm.width - gap - title.width).coerceAtLeast(
                            cancel.width + gap,
                        ),
                    )
                    title.placeRelative(titleX, (height - title.height) / 2)
                }
            }
        },
        content = {
        SparkBarButton(
            text = stringResource(ai.ralvolia.designsystem.R.string.common_cancel),
            enabled = true,
            emphasized = false,
            onClick = onCancel,
        )
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            color = colors.contentPrimary,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = RalvoliaTextStyles.cardTitle,
        )
        SparkBarButton(
            text = confirmTitle,
            enabled = confirmEnabled,
            emphasized = true,
            onClick = onConfirm,
        )
        },
    )
}

/**
 * A text-only bar button: its height is at least the minimum touch target, and the rounded clip
 * bounds the ripple. `emphasized` changes only the font weight.
 */
@Composable
private fun SparkBarButton(
    text: String,
    enabled: Boolean,
    emphasized: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    Box(
        modifier = modifier
            .heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .clip(RoundedCornerShape(RalvoliaRadius.sm))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The body style is used at the card-title size. A disabled button uses `contentSecondary`
        // at 60% alpha instead of the accent color.
        Text(
            text = text,
            color = if (enabled) colors.accent else colors.contentSecondary.copy(alpha = 0.6f),
            style = RalvoliaTextStyles.body.copy(fontSize = RalvoliaTextStyles.cardTitle.fontSize),
            fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

// MARK: - Form section

@Composable
fun SparkFormSection(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only horizontal padding is applied, so the rows inside supply their own vertical spacing. A
    // divider placed inside the section inherits this inset and stops short of the card edges.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RalvoliaRadius.md))
            .background(RalvoliaTheme.colors.card)
            .padding(horizontal = RalvoliaSpacing.md),
    ) { content() }
}

@Composable
fun SparkFormDivider() {
    // A 0.5dp hairline in the border color, meant to separate rows within a form section.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = RalvoliaTheme.colors.border,
    )
}

/** Borderless, multi-line text field with a placeholder shown while empty. */
@Composable
fun SparkMultilineField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minLines: Int,
    maxLines: Int,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = RalvoliaTextStyles.body,
    verticalPadding: Dp = 14.dp,
) {
    // The field has no border or background of its own, and its vertical padding sits inside the
    // modifier chain after `fillMaxWidth`.
    val colors = RalvoliaTheme.colors
    // The text color is always forced to `contentPrimary`, overriding any color carried in the
    // `textStyle` argument.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        minLines = minLines,
        maxLines = maxLines,
        textStyle = textStyle.copy(color = colors.contentPrimary),
        cursorBrush = SolidColor(colors.accent),
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = verticalPadding),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder keeps the caller's style but is colored `contentSecondary`. It
                // shows only while `value` is empty and disappears with the first character.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = colors.contentSecondary,
                        style = textStyle,
                    )
                }
                // The inner text field is drawn after the placeholder, on top of it at the same
                // top-start corner, so the cursor appears over the placeholder's start. Leaving
                // out this call would make the typed text disappear.
                inner()
            }
        },
    )
}
