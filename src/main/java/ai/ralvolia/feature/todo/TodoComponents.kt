package ai.ralvolia.feature.todo

import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.models.TodoPriority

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Both the voice entry button and the processing capsule use these two sizes, so either one
 * occupies the same pill.
 */
private val VoiceEntryMinWidth = 148.dp
private val VoiceEntryHeight = 60.dp

internal val TodoPriority.sectionTitle: Int
    get() = when (this) {
        TodoPriority.HIGH -> R.string.todo_priority_section_high
        TodoPriority.MEDIUM -> R.string.todo_priority_section_medium
        TodoPriority.LOW -> R.string.todo_priority_section_low
        TodoPriority.NONE -> R.string.todo_priority_section_none
    }

/**
 * Picker labels are a separate string set from sectionTitle, so a priority's option text and
 * section heading can differ.
 */
internal val TodoPriority.optionTitle: Int
    get() = when (this) {
        TodoPriority.HIGH -> R.string.todo_priority_option_high
        TodoPriority.MEDIUM -> R.string.todo_priority_option_medium
        TodoPriority.LOW -> R.string.todo_priority_option_low
        TodoPriority.NONE -> R.string.todo_priority_option_none
    }

/**
 * Returns a drawable id. NONE gets the unset icon rather than having no icon.
 */
internal val TodoPriority.icon: Int
    get() = when (this) {
        TodoPriority.HIGH -> RalvoliaIcons.priorityHigh
        TodoPriority.MEDIUM -> RalvoliaIcons.priorityMedium
        TodoPriority.LOW -> RalvoliaIcons.priorityLow
        TodoPriority.NONE -> RalvoliaIcons.priorityUnset
    }

/**
 * isEnabled controls both the fill and whether taps reach onClick. isRecording only swaps the mic
 * icon for the stop icon, and the caller supplies the title text for each state.
 */
@Composable
internal fun TodoVoiceEntryButton(
    title: String,
    isRecording: Boolean,
    isEnabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // Clip comes before background and clickable, so the fill and the ripple follow the pill.
    // Padding comes after clickable, so the padded edges are still tappable. A 60dp height with
    // CircleShape gives fully round ends.
    Row(
        modifier = modifier
            .widthIn(min = VoiceEntryMinWidth)
            .height(VoiceEntryHeight)
            .clip(CircleShape)
            .background(if (isEnabled) colors.accent else colors.contentSecondary)
            .clickable(enabled = isEnabled, onClick = onClick, role = Role.Button)
            .padding(horizontal = RalvoliaSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the adjacent title text already names the action.
        Icon(
            painterResource(if (isRecording) R.drawable.todo_ic_stop else R.drawable.todo_ic_mic),
            contentDescription = null,
            modifier = Modifier.size(RalvoliaLayout.iconRegular),
            tint = colors.onAccent,
        )
        Text(title, color = colors.onAccent, style = RalvoliaTextStyles.cardTitle)
    }
}

/**
 * Has the same size and accent fill as the entry button but takes no clicks. Merging semantics
 * makes the spinner and title one accessibility node, read as the title.
 */
@Composable
internal fun TodoVoiceProcessingCapsule(title: String, modifier: Modifier = Modifier) {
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
        Text(title, color = colors.onAccent, style = RalvoliaTextStyles.cardTitle)
    }
}

/**
 * Cancel is always enabled and confirm follows confirmEnabled. The children are indexed by their
 * order in content: 0 is cancel, 1 is the title, 2 is confirm. Reordering content breaks the
 * measure policy. The height is the largest of the incoming minimum (at least 56dp from heightIn)
 * and the three children, and each child is centred vertically in that height.
 */
@Composable
internal fun TodoSheetTopBar(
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
        content = {
            TodoBarButton(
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
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = RalvoliaTextStyles.cardTitle,
            )
            TodoBarButton(
                text = confirmTitle,
                enabled = confirmEnabled,
                emphasized = true,
                onClick = onConfirm,
            )
        },
        // Actions sit at both edges; the title is centered in the remaining space.
        measurePolicy = { measurables, constraints ->
            val actionLooseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            val cancel = measurables[0].measure(actionLooseConstraints)
            val confirm = measurables[2].measure(actionLooseConstraints)
            val gap = RalvoliaSpacing.xs.roundToPx()

            val safeTitleMaxWidth = (
                constraints.maxWidth -
                    cancel.width -
                    confirm.width -
                    gap * 2
                ).coerceAtLeast(0)
            val titleConstraints = actionLooseConstraints.copy(maxWidth = safeTitleMaxWidth)
            val measuredTitle = measurables[1].measure(titleConstraints)
            val height =
                maxOf(constraints.minHeight, cancel.height, confirm.height, measuredTitle.height)

            layout(constraints.maxWidth, height) {
                // placeRelative mirrors x in right-to-left layouts, so cancel and confirm swap
                // edges there.
                cancel.placeRelative(0, (height - cancel.height) / 2)
                confirm.placeRelative(
                    constraints.maxWidth - confirm.width,
                    (height - confirm.height) / 2,
                )
                // The title is centred on the whole bar, then clamped so it keeps a gap from both
                // actions. Example: width 360, cancel 80, confirm 70, gap 8. The title may be up
                // to 194 wide. A 150-wide title centres at 105, which lies within 88..132, so it
                // stays centred. A 190-wide title centres at 85 and is pushed to 88.
                val minimumTitleX = cancel.width + gap
                // coerceIn throws when its minimum exceeds its maximum. When the actions fill the
                // bar, the raw maximum can drop below minimumTitleX, so it is raised to that
                // value.
                val maximumTitleX = (
                    constraints.maxWidth -
                        confirm.width -
                        gap -
                        measuredTitle.width
                    ).coerceAtLeast(minimumTitleX)
                measuredTitle.placeRelative(
                    ((constraints.maxWidth - measuredTitle.width) / 2)
                        .coerceIn(minimumTitleX, maximumTitleX),
                    (height - measuredTitle.height) / 2,
                )
            }
        },
    )
}

/**
 * The font size is taken from cardTitle while the rest of the style comes from body. Disabled text
 * uses contentSecondary at 60% alpha, and emphasis only changes the weight to SemiBold.
 */
@Composable
private fun TodoBarButton(
    text: String,
    enabled: Boolean,
    emphasized: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // The minimum touch-target height keeps a short label tappable at full size. Padding sits
    // inside clickable, so the whole rounded box responds.
    Box(
        modifier = modifier
            .heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .clip(RoundedCornerShape(RalvoliaRadius.sm))
            .clickable(enabled = enabled, onClick = onClick, role = Role.Button)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) colors.accent else colors.contentSecondary.copy(alpha = 0.6f),
            fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal,
            style = RalvoliaTextStyles.body.copy(fontSize = RalvoliaTextStyles.cardTitle.fontSize),
        )
    }
}

@Composable
internal fun TodoFormSection(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RalvoliaRadius.md))
            .background(RalvoliaTheme.colors.card)
            .padding(horizontal = RalvoliaSpacing.md),
        content = content,
    )
}

@Composable
internal fun TodoFormDivider() {
    HorizontalDivider(thickness = 0.5.dp, color = RalvoliaTheme.colors.border)
}

/**
 * The caller owns the text. Each edit is reported through onValueChange and only appears once
 * value changes. minLines and maxLines go straight to BasicTextField, which requires 1 ≤ minLines
 * ≤ maxLines. The text colour is forced to contentPrimary whatever textStyle carries.
 */
@Composable
internal fun TodoMultilineField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minLines: Int,
    maxLines: Int,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = RalvoliaTextStyles.body,
) {
    val colors = RalvoliaTheme.colors
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        textStyle = textStyle.copy(color = colors.contentPrimary),
        minLines = minLines,
        maxLines = maxLines,
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder appears only while value is empty and uses the same textStyle,
                // so it lines up with typed text. Drawing it before inner() puts the cursor on top
                // of it.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = colors.contentSecondary,
                        style = textStyle,
                    )
                }
                inner()
            }
        },
    )
}
