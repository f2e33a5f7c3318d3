/*
 * Shared Compose building blocks for the feedback screens: a top bar with a back control, text
 * buttons, a spinner, a whole-row switch, a status badge and a collapsible diagnostics viewer,
 * plus helpers that turn a status into string resources and a timestamp into display text. Every
 * component takes its colors from RalvoliaTheme and its minimum heights from
 * RalvoliaLayout.minimumTouchTarget. Diagnostics are encoded with apiJson into a JSON tree, their
 * object keys are sorted recursively, and the tree is printed with prettyJson. Dates are parsed as
 * ISO text and shown in the current locale and the system zone, and the raw string is kept when
 * parsing fails.
 */
package ai.ralvolia.feature.feedback

import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.network.FeedbackDiagnostics
import ai.ralvolia.network.FeedbackStatus
import ai.ralvolia.network.apiJson
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Used only for on-screen display, with two-space indentation; the data is encoded with apiJson
 * first, so that configuration decides which fields appear.
 */
private val prettyJson = Json { prettyPrint = true; prettyPrintIndent = "  " }

@Composable
fun FeedbackIcon(
    icon: Int,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    tint: Color = RalvoliaTheme.colors.ink,
    description: String? = null,
) {
    // A null description leaves the icon without a spoken label for accessibility.
    Icon(painterResource(icon), contentDescription = description, modifier = modifier.size(size), tint = tint)
}

@Composable
fun FeedbackTopBar(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val colors = RalvoliaTheme.colors
    Row(
        modifier.fillMaxWidth().heightIn(min = RalvoliaLayout.minimumTouchTarget).padding(horizontal = RalvoliaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back control is its own clipped, clickable row, so the rounded ripple and the tap
        // area cover only the chevron and the label, not the whole bar.
        Row(
            Modifier.heightIn(min = RalvoliaLayout.minimumTouchTarget)
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onBack)
                .padding(horizontal = RalvoliaSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(RalvoliaIcons.actionChevronLeft), null, Modifier.size(22.dp), colors.accent)
            Text(stringResource(R.string.feedback_back), color = colors.accent, style = FeedbackTextStyles.body)
        }
        // The weighted spacer takes all free width, which pushes the trailing content to the end
        // of the bar.
        Spacer(Modifier.weight(1f))
        trailing()
    }
}

@Composable
fun FeedbackTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: TextStyle = FeedbackTextStyles.subheadlineSemibold,
    color: Color = RalvoliaTheme.colors.accent,
    leading: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier.heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        // When disabled, the text keeps its color at 40% alpha, and clickable(enabled = false)
        // ignores taps.
        Text(text, color = if (enabled) color else color.copy(alpha = 0.4f), style = style)
    }
}

@Composable
fun FeedbackProgress(modifier: Modifier = Modifier, size: Dp = 20.dp, color: Color = RalvoliaTheme.colors.muted) {
    CircularProgressIndicator(modifier.size(size), color = color, strokeWidth = 2.dp)
}

@Composable
fun FeedbackToggle(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    // The whole row is the toggle and carries Role.Switch. A tap sends the inverse of the current
    // value, so checked = true sends false. The new state is not stored here, so the caller must
    // pass it back as checked or the switch will not move.
    Row(
        modifier.fillMaxWidth().heightIn(min = RalvoliaLayout.minimumTouchTarget)
            .clickable(role = Role.Switch) { onCheckedChange(!checked) },
        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = colors.ink, style = FeedbackTextStyles.body)
        // onCheckedChange = null makes the Switch display-only, so each tap is handled once, by
        // the row.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = colors.accent,
                checkedBorderColor = colors.accent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = colors.muted.copy(alpha = 0.35f),
                uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

@Composable
fun FeedbackStatusBadge(status: FeedbackStatus, modifier: Modifier = Modifier) {
    val colors = RalvoliaTheme.colors
    // Only RESOLVED uses the online color; every other status, UNKNOWN included, uses the accent.
    val color = if (status == FeedbackStatus.RESOLVED) colors.online else colors.accent
    Text(
        stringResource(status.titleRes()),
        modifier.clip(CircleShape)
            .background(color.copy(alpha = 0.10f))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = color,
        style = FeedbackTextStyles.captionSemibold,
    )
}

/**
 * The when has no else branch, so any new status value must be mapped here and in explanationRes
 * before the code compiles.
 */
fun FeedbackStatus.titleRes(): Int = when (this) {
    FeedbackStatus.NEW -> R.string.feedback_status_new
    FeedbackStatus.IN_PROGRESS -> R.string.feedback_status_in_progress
    FeedbackStatus.AWAITING_VERIFICATION -> R.string.feedback_status_awaiting_verification
    FeedbackStatus.RESOLVED -> R.string.feedback_status_resolved
    FeedbackStatus.UNKNOWN -> R.string.feedback_status_unknown
}

fun FeedbackStatus.explanationRes(): Int = when (this) {
    FeedbackStatus.NEW -> R.string.feedback_status_explain_new
    FeedbackStatus.IN_PROGRESS -> R.string.feedback_status_explain_in_progress
    FeedbackStatus.AWAITING_VERIFICATION -> R.string.feedback_status_explain_awaiting_verification
    FeedbackStatus.RESOLVED -> R.string.feedback_status_explain_resolved
    FeedbackStatus.UNKNOWN -> R.string.feedback_status_explain_unknown
}

@Composable
fun FeedbackDiagnosticsPreview(
    diagnostics: FeedbackDiagnostics,
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean = false,
) {
    val colors = RalvoliaTheme.colors
    // rememberSaveable keeps the open or closed state across configuration changes;
    // initiallyExpanded is read only when that state is first created.
    var expanded by rememberSaveable { mutableStateOf(initiallyExpanded) }
    // The formatted text is rebuilt only when diagnostics is not equal to the previous value,
    // which avoids encoding again on each toggle.
    val pretty = remember(diagnostics) { prettyDiagnostics(diagnostics) }
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = RalvoliaLayout.minimumTouchTarget).clickable(role = Role.Button) { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.feedback_diagnostics_view), Modifier.weight(1f), color = colors.ink, style = FeedbackTextStyles.subheadline)
            // The chevron turns 90 degrees while expanded, so it points down when the details are
            // shown.
            Icon(painterResource(RalvoliaIcons.actionChevronRight), null, Modifier.size(16.dp).rotate(if (expanded) 90f else 0f), tint = colors.accent)
        }
        // SelectionContainer lets the user select and copy the diagnostics text.
        if (expanded) SelectionContainer { Text(pretty, Modifier.fillMaxWidth().padding(top = 8.dp), color = colors.muted, style = FeedbackTextStyles.monospaced) }
    }
}

/**
 * The data goes through a JsonElement tree instead of straight to a string, so the keys can be
 * sorted before printing. Two diagnostics with equal contents then always print as the same text.
 */
fun prettyDiagnostics(diagnostics: FeedbackDiagnostics): String =
    prettyJson.encodeToString(JsonElement.serializer(), apiJson.encodeToJsonElement(FeedbackDiagnostics.serializer(), diagnostics).sorted())

// Recursively orders object keys so the printed JSON is stable.
private fun JsonElement.sorted(): JsonElement = when (this) {
    is kotlinx.serialization.json.JsonObject -> JsonObject(entries.sortedBy { it.key }.associate { it.key to it.value.sorted() })
    is kotlinx.serialization.json.JsonArray -> JsonArray(map { it.sorted() })
    else -> this
}

@Composable
fun feedbackDate(value: String): String {
    // The first locale in the configuration is used. Because the cached result is keyed on the
    // value and the locale, a locale change formats the date again, while the system zone is read
    // only when one of those keys changes.
    val l = LocalConfiguration.current.locales[0]
    return remember(value, l) { formatFeedbackDate(value, l, java.time.ZoneId.systemDefault()) }
}

fun formatFeedbackDate(value: String, locale: Locale, zone: java.time.ZoneId): String {
    // A strict Instant parse is tried first and an OffsetDateTime parse second, so text with an
    // explicit offset still resolves to an instant. If neither parse succeeds, the input, empty
    // strings included, is returned unchanged.
    val i = runCatching { java.time.Instant.parse(value) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
        ?: return value
    // The date uses the medium style and the time the short style, shown in the given locale and
    // converted into the given zone.
    return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale).withZone(zone).format(i)
}
