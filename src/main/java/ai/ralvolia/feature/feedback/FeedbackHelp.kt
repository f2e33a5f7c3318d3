/*
 * Builds the feedback help screen in Compose. The route reads whether the OS version supports
 * screenshot detection and passes that flag, along with three navigation callbacks, into a
 * stateless content composable. The content shows a fixed top bar above a scrolling body. The body
 * holds a title, an intro, a rounded card of two tappable entries and an optional quick-report
 * hint. A private row helper draws each entry and forwards taps to the caller's callback, and the
 * only state the screen remembers is its scroll position.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Platform screenshot detection needs API 34+ (UPSIDE_DOWN_CAKE); the quick-report section
 * is hidden on older OS versions.
 */
val screenshotReportingAvailable: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

/**
 * Takes the quick-report flag as a parameter instead of reading the SDK level, so whether that
 * section appears depends only on showsQuickReport.
 */
@Composable
internal fun FeedbackHelpContent(
    showsQuickReport: Boolean,
    onBack: () -> Unit,
    onReportIssue: () -> Unit,
    onOpenMyFeedback: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = RalvoliaTheme.colors

    // The background comes before the safe-drawing insets, so the paper color still fills the area
    // under the system bars and cutouts while the content is padded clear of them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // The top bar sits outside the scrolling column, so it stays in place while the body
        // scrolls.
        FeedbackTopBar(onBack = onBack)

        // Scrolling is applied before the 24dp padding, so the padding scrolls with the content;
        // spacedBy also puts 24dp before the quick-report block when it is shown.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text(
                text = stringResource(R.string.feedback_help_title),
                color = c.ink,
                style = ralvoliaDisplayHeading(28),
            )
            Text(
                text = stringResource(R.string.feedback_help_intro),
                color = c.muted,
                style = FeedbackTextStyles.body,
            )

            // Clipping before the background makes the card color stay inside the 18dp rounded
            // corners, and it also clips each entry's press ripple to them.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(c.card),
            ) {
                HelpEntry(
                    title = stringResource(R.string.feedback_report_issue),
                    icon = FeedbackIcons.report,
                    onClick = onReportIssue,
                )
                // The divider starts 61dp (16dp + 45dp) in from the card's start and is drawn in
                // the ink color at 12% alpha.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp + 45.dp),
                    thickness = 0.5.dp,
                    color = c.ink.copy(alpha = 0.12f),
                )
                HelpEntry(
                    title = stringResource(R.string.feedback_my_feedback),
                    icon = FeedbackIcons.tray,
                    onClick = onOpenMyFeedback,
                )
            }

            // The hint is text only and has no tap action; the route sets this flag to true only
            // on API 34 and above.
            if (showsQuickReport) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FeedbackIcon(
                            icon = FeedbackIcons.camera,
                            size = 20.dp,
                        )
                        Text(
                            text = stringResource(R.string.feedback_quick_title),
                            color = c.ink,
                            style = FeedbackTextStyles.subheadlineSemibold,
                        )
                    }
                    Text(
                        text = stringResource(R.string.feedback_quick_body),
                        color = c.muted,
                        style = FeedbackTextStyles.subheadline,
                    )
                }
            }
        }
    }
}

/**
 * The row is at least 58dp tall and is clickable as a Button for accessibility. Padding comes
 * after clickable, so the touch target and ripple span the full card width. The icon argument is
 * handed to FeedbackIcon.
 */
@Composable
private fun HelpEntry(
    title: String,
    icon: Int,
    onClick: () -> Unit,
) {
    val c = RalvoliaTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
    ) {
        // The fixed 24dp width keeps both titles starting at the same offset whatever the icon's
        // own width.
        FeedbackIcon(icon = icon, modifier = Modifier.width(24.dp))
        Text(
            text = title,
            color = c.ink,
            style = FeedbackTextStyles.body,
        )
        // The weighted spacer pushes the chevron to the end edge; the chevron has no content
        // description because the title text already labels the row.
        Spacer(Modifier.weight(1f))
        Icon(
            painter = painterResource(RalvoliaIcons.actionChevronRight),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = c.muted,
        )
    }
}

/**
 * Reads screenshotReportingAvailable when this composes and passes the three callbacks through
 * unchanged.
 */
@Composable
internal fun FeedbackHelpRoute(
    onBack: () -> Unit,
    onReportIssue: () -> Unit,
    onOpenMyFeedback: () -> Unit,
) {
    FeedbackHelpContent(
        showsQuickReport = screenshotReportingAvailable,
        onBack = onBack,
        onReportIssue = onReportIssue,
        onOpenMyFeedback = onOpenMyFeedback,
    )
}
