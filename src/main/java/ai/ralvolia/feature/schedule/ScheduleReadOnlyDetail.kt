/*
 * Shows a read-only schedule event as a full-screen, scrolling page. The content composable lays
 * out a back row, a selectable heading title, the date, time and source, then location and notes
 * only when present, and a read-only notice for external events. The page composable puts that
 * content in a full-width dialog and sends both dismissal and system back to the same onBack
 * callback. Location and notes share one private field layout.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** A read-only schedule event (location and notes are null when absent). */
data class ScheduleReadOnlyDetail(
    val id: String,
    val title: String,
    val date: String,
    val time: String,
    val source: String,
    val location: String? = null,
    val notes: String? = null,
    val external: Boolean = false,
)

/**
 * Any blank optional field is left out entirely rather than shown as an empty row.
 */
@Composable
fun ScheduleReadOnlyDetailContent(
    detail: ScheduleReadOnlyDetail,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    /**
     * The label is resolved here because stringResource is composable and cannot be called inside
     * the semantics lambda below.
     */
    val back = stringResource(R.string.schedule_back_to_schedule)
    /**
     * Background comes before the inset padding so the paper colour reaches under the system bars.
     * Padding after verticalScroll pads the scrolled content, not the viewport.
     */
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.paper)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The 48dp minimum height gives a usable touch target. clearAndSetSemantics replaces the
        // icon's and visible title's semantics, so a screen reader hears only the back label as
        // one button.
        Row(
            Modifier.heightIn(min = 48.dp).clickable(role = Role.Button, onClick = onBack)
                .clearAndSetSemantics { contentDescription = back },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RalvoliaIcon(RalvoliaIcons.actionChevronLeft, size = 20.dp, tint = colors.ink)
            Text(
                stringResource(R.string.schedule_title),
                style = ScheduleText.callout.copy(fontWeight = FontWeight.SemiBold),
                color = colors.ink,
            )
        }
        // The title can be selected and copied, and heading semantics let screen-reader users jump
        // straight to it.
        SelectionContainer {
            Text(
                detail.title,
                style = ralvoliaDisplayHeading(29),
                color = colors.ink,
                modifier = Modifier.semantics { heading() },
            )
        }
        Text(detail.date, style = ScheduleText.subheadline, color = colors.ink)
        Text(
            detail.time,
            style = ScheduleText.subheadline.copy(fontWeight = FontWeight.Medium),
            color = colors.ink,
        )
        // Label and value share a tighter 5dp spacing so they read as one group inside the 18dp
        // outer spacing.
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                stringResource(R.string.schedule_source),
                style = ScheduleText.footnote.copy(fontWeight = FontWeight.SemiBold),
                color = colors.muted,
            )
            Text(detail.source, style = ScheduleText.footnote, color = colors.muted)
        }
        // takeIf makes an empty string behave like null: location "" draws no row. Whitespace-only
        // text is not empty, so it still shows.
        detail.location?.takeIf { it.isNotEmpty() }?.let {
            DetailField(stringResource(R.string.schedule_location), it)
        }
        detail.notes?.takeIf { it.isNotEmpty() }?.let {
            DetailField(stringResource(R.string.schedule_notes), it)
        }
        if (detail.external) {
            Text(
                stringResource(R.string.schedule_read_only),
                style = ScheduleText.footnote,
                color = colors.muted,
            )
        }
    }
}

/**
 * Only the value is wrapped in SelectionContainer, so the label cannot be selected.
 */
@Composable
private fun DetailField(label: String, value: String) {
    val colors = RalvoliaTheme.colors
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            label,
            style = ScheduleText.footnote.copy(fontWeight = FontWeight.SemiBold),
            color = colors.ink,
        )
        SelectionContainer {
            Text(value, style = ScheduleText.body, color = colors.ink)
        }
    }
}

@Composable
fun ScheduleReadOnlyDetailPage(detail: ScheduleReadOnlyDetail, onBack: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog fill the screen width.
    // decorFitsSystemWindows = false leaves inset handling to the content's windowInsetsPadding.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Back and dismiss only call onBack. The dialog stays visible until the caller removes
        // this page from composition.
        BackHandler(onBack = onBack)
        ScheduleReadOnlyDetailContent(detail, onBack)
    }
}
