/*
 * Lays out the app's main screen as a full-height column: an optional header, a content area for
 * the current tab, and a bottom group holding the talk prompt dock and the tab bar. The caller
 * owns the selected tab, and each tab change goes back through onSelect. The same selection is
 * handed to the content lambda, so one value drives the header title, the page content and the tab
 * highlight. The Focus tab hides both the header and the talk dock but keeps the tab bar.
 */
package ai.ralvolia.shell

import ai.ralvolia.R
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import ai.ralvolia.designsystem.ralvoliaFloatingBar
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own, so the tab bar only moves when the caller updates selection in
 * onSelect. The content lambda gets that same selection to choose which page to draw.
 */
@Composable
fun MainShell(
    selection: MainTab,
    onSelect: (MainTab) -> Unit,
    deviceOnline: Boolean,
    onOpenDevice: () -> Unit,
    onOpenStatistics: () -> Unit,
    onOpenMe: () -> Unit,
    onOpenTalk: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (MainTab) -> Unit,
) {
    val colors = RalvoliaTheme.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Without the header, the Focus content gets that extra height. The tab bar below stays
        // visible, so the user can still leave Focus.
        if (selection != MainTab.Focus) {
            ShellHeader(
                title = stringResource(selection.title),
                deviceOnline = deviceOnline,
                onOpenDevice = onOpenDevice,
                onOpenStatistics = onOpenStatistics,
                onOpenMe = onOpenMe,
            )
        }
        // weight(1f) gives the content whatever height is left after the header and bottom group
        // are measured. This keeps the dock and tab bar pinned to the bottom of the screen.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            content(selection)
        }
        Column(
            modifier = Modifier.padding(top = 6.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (selection != MainTab.Focus) {
                TalkPromptDock(
                    onOpenTalk = onOpenTalk,
                    modifier = Modifier.padding(horizontal = RalvoliaLayout.shellHorizontalInset),
                )
            }
            BottomTabBar(
                selection = selection,
                onSelect = onSelect,
                modifier = Modifier.padding(horizontal = RalvoliaLayout.shellHorizontalInset),
            )
        }
    }
}

@Composable
private fun ShellHeader(
    title: String,
    deviceOnline: Boolean,
    onOpenDevice: () -> Unit,
    onOpenStatistics: () -> Unit,
    onOpenMe: () -> Unit,
) {
    val colors = RalvoliaTheme.colors
    // With large font scales the title moves below the button row.
    val isLargeFont = LocalDensity.current.fontScale >= 1.5f

    // The header uses an inset 4dp narrower on each side than the talk dock and tab bar, which
    // both use shellHorizontalInset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = RalvoliaLayout.shellHorizontalInset - 4.dp)
            .padding(top = 6.dp, bottom = 2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label switches between the online and offline strings so screen readers announce
            // device status. The status dot below shows it only by colour.
            HeaderButton(
                label = stringResource(
                    if (deviceOnline) R.string.shell_device_online
                    else R.string.shell_device_offline
                ),
                onClick = onOpenDevice,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(if (deviceOnline) colors.online else colors.offline),
                    )
                    RalvoliaIcon(RalvoliaIcons.navDevice, size = 26.dp, tint = colors.ink)
                }
            }

            // When the title moves to its own line, this spacer still pushes the statistics and me
            // buttons to the end of the row.
            if (isLargeFont) {
                Spacer(Modifier.weight(1f))
            } else {
                // weight(1f) with the single-line ellipsis in PageTitle keeps a long title from
                // pushing the right-hand buttons out of the row.
                PageTitle(
                    title = title,
                    modifier = Modifier.weight(1f).padding(start = 4.dp, end = 8.dp),
                )
            }

            HeaderButton(
                label = stringResource(R.string.shell_statistics),
                onClick = onOpenStatistics,
            ) {
                RalvoliaIcon(RalvoliaIcons.navStats, size = 26.dp, tint = colors.ink)
            }
            HeaderButton(
                label = stringResource(R.string.shell_me),
                onClick = onOpenMe,
            ) {
                RalvoliaIcon(RalvoliaIcons.navMe, size = 26.dp, tint = colors.ink)
            }
        }

        // The title moves below the buttons only at fontScale 1.5 or more. At 1.3 it stays inline
        // between the buttons; at 1.5 it gets its own line.
        if (isLargeFont) {
            PageTitle(
                title = title,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

/**
 * The heading semantics let screen readers jump to the page title. Text longer than one line is
 * cut with an ellipsis.
 */
@Composable
private fun PageTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        style = ralvoliaDisplayHeading(25),
        color = RalvoliaTheme.colors.ink,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier.semantics { heading() },
    )
}

/**
 * The content is icon-only, so label is the only thing announced for this button. The box is sized
 * to minimumTouchTarget even though the icons inside are 26dp.
 */
@Composable
private fun HeaderButton(
    label: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // clip comes before clickable, so the press ripple is drawn as a circle inside the touch
    // target.
    Box(
        modifier = Modifier
            .size(RalvoliaLayout.minimumTouchTarget)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Whole-width button that opens talk. It shows a prompt text and a microphone circle, and a screen
 * reader reads it as one element.
 */
@Composable
private fun TalkPromptDock(onOpenTalk: () -> Unit, modifier: Modifier = Modifier) {
    val colors = RalvoliaTheme.colors
    val dockShape = RoundedCornerShape(RalvoliaRadius.talkDock)
    val accessibilityLabel = stringResource(R.string.talk_dock_accessibility)
    val talkActionHint = stringResource(R.string.talk_dock_hint)

    // Modifier order matters here. Shadow comes before clip, so the shadow is not cut off. Clip
    // comes before background and clickable, so the fill and ripple follow the rounded shape.
    // Padding comes last, so the padded area is tappable too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                8.dp,
                dockShape,
                ambientColor = colors.ink.copy(alpha = 0.10f),
                spotColor = colors.ink.copy(alpha = 0.10f),
            )
            .clip(dockShape)
            .background(colors.card)
            .clickable(role = Role.Button, onClick = onOpenTalk)
            .semantics(mergeDescendants = true) {
                contentDescription = accessibilityLabel
                // This replaces the click action's spoken label with talkActionHint. It still
                // calls onOpenTalk and returns true to report the action as handled.
                onClick(label = talkActionHint) {
                    onOpenTalk(); true
                }
            }
            .heightIn(min = 60.dp)
            .padding(start = 18.dp, end = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the prompt take the space the 46dp mic circle leaves. It wraps to at
        // most two lines before ellipsizing.
        Text(
            stringResource(R.string.talk_dock_prompt),
            modifier = Modifier.weight(1f),
            style = ralvoliaDisplayHeading(18),
            color = colors.muted,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The circle uses inverted colours: an ink fill with a canvas-tinted icon.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(colors.ink),
            contentAlignment = Alignment.Center,
        ) {
            RalvoliaIcon(RalvoliaIcons.talkMicrophone, size = 27.dp, tint = colors.canvas)
        }
    }
}

/**
 * Draws one equal-width cell per MainTab entry, in declaration order, on a floating rounded bar.
 */
@Composable
private fun BottomTabBar(selection: MainTab, onSelect: (MainTab) -> Unit, modifier: Modifier = Modifier) {
    val colors = RalvoliaTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .ralvoliaFloatingBar(RoundedCornerShape(RalvoliaRadius.bottomBar), colors)
            .padding(5.dp),
    ) {
        for (item in MainTab.entries) {
            val selected = item == selection
            // Tint and highlight use the same spring, so both change together when selection
            // moves. The highlight fades ink alpha from 0 to 0.07 for the newly selected tab and
            // from 0.07 to 0 for the old one.
            val tint by animateColorAsState(
                targetValue = if (selected) colors.ink else colors.muted,
                animationSpec = spring(dampingRatio = 0.82f, stiffness = 440f),
                label = "tabTint",
            )
            val highlight by animateColorAsState(
                targetValue = colors.ink.copy(alpha = if (selected) 0.07f else 0f),
                animationSpec = spring(dampingRatio = 0.82f, stiffness = 440f),
                label = "tabHighlight",
            )
            val title = stringResource(item.title)
            // The remember call sits inside the loop, so each cell's interaction source is tied to
            // its position in the composition. This stays stable only while the set of entries is
            // fixed.
            val interactionSource = remember { MutableInteractionSource() }
            // clip comes before background and selectable, so the highlight fill and ripple are
            // circular. The 1dp horizontal padding leaves a gap between neighbouring cells.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .padding(horizontal = 1.dp)
                    .clip(CircleShape)
                    .background(highlight)
                    .selectable(
                        selected = selected,
                        onClick = { if (!selected) onSelect(item) },
                        interactionSource = interactionSource,
                        indication = ripple(),
                        role = Role.Tab,
                    )
                    .semantics { contentDescription = title },
                contentAlignment = Alignment.Center,
            ) {
                RalvoliaIcon(item.icon, size = 30.dp, tint = tint)
            }
        }
    }
}
