/*
 * Shows the user's devices on a pull-to-refresh screen. DeviceListRoute collects the store's
 * device list, loading flag and last error as lifecycle-aware state. It combines them with its own
 * refreshing flag into a DeviceListUiState and passes that, with callbacks, to DeviceListContent.
 * DeviceListContent shows a loading card, an empty state or one row per device, and adds a
 * detailed overview when exactly one device exists. The store is refreshed on first composition,
 * on pull and on retry, but only the pull path drives the refresh indicator.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceStore
import ai.ralvolia.designsystem.InlineNotice
import ai.ralvolia.designsystem.RalvoliaIcon
import ai.ralvolia.designsystem.RalvoliaIcons
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.NoticeTone
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietCardEmphasis
import ai.ralvolia.designsystem.ralvoliaDisplayHeading
import ai.ralvolia.network.models.UserDeviceSummary
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

/**
 * Reads no store itself: all data arrives through state and every user action leaves through one
 * of the callbacks.
 */
@Composable
fun DeviceListContent(
    state: DeviceListUiState,
    onClose: () -> Unit,
    onAddDevice: () -> Unit,
    onOpenDevice: (UserDeviceSummary) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    animateHero: Boolean = true,
) {
    val c = RalvoliaTheme.colors
    Column(modifier.fillMaxSize().background(c.paper)) {
        // The top bar's horizontal padding is the page inset minus 12.dp, so it sits 12.dp further
        // out on each side than the scrolling content below.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = RalvoliaLayout.pageHorizontalInset - 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DevicesIconButton(RalvoliaIcons.actionChevronLeft, stringResource(ai.ralvolia.designsystem.R.string.common_back), onClose)
            Spacer(Modifier.weight(1f))
            DevicesIconButton(RalvoliaIcons.actionAdd, stringResource(R.string.devices_add), onAddDevice)
        }
        // The indicator follows state.isRefreshing alone, so whoever handles onRefresh must set
        // that flag and clear it again.
        PullToRefreshBox(
            state.isRefreshing,
            onRefresh,
            Modifier.fillMaxSize(),
        ) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(RalvoliaLayout.pageHorizontalInset),
                verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
            ) {
                Text(
                    stringResource(R.string.devices_heading),
                    Modifier.semantics { heading() },
                    color = c.ink,
                    style = ralvoliaDisplayHeading(31),
                )
                // The notice is independent of the branches below, so it can appear above a list
                // of devices or above the empty state.
                if (state.hasLoadError) {
                    InlineNotice(stringResource(R.string.devices_load_error), NoticeTone.Warning, onRetry = onRetry)
                }
                DeviceHero(animate = animateHero)
                // The spinner appears only while nothing is loaded yet. With isLoading true and
                // two devices, the two rows stay visible. With isLoading false and no devices,
                // EmptyState is shown.
                if (state.isLoading && state.devices.isEmpty()) {
                    LoadingCard()
                } else if (state.devices.isEmpty()) {
                    EmptyState(onAddDevice)
                } else {
                    state.devices.forEach { DeviceRow(it) { onOpenDevice(it) } }
                    // singleOrNull gives null for zero or for two or more devices, so the overview
                    // appears only with exactly one device. Its manage row opens the same device
                    // as the row above.
                    state.devices.singleOrNull()?.let { device ->
                        DeviceOverview(device) { onOpenDevice(device) }
                    }
                }
            }
        }
    }
}

@Composable
private fun LoadingCard() {
    QuietCard {
        CircularProgressIndicator()
    }
}

@Composable
private fun EmptyState(onAddDevice: () -> Unit) {
    val c = RalvoliaTheme.colors
    QuietCard(emphasis = QuietCardEmphasis.Strong) {
        Icon(painterResource(R.drawable.devices_ic_drive_add), null, Modifier.size(RalvoliaLayout.iconLarge), c.accent)
        Text(stringResource(R.string.devices_empty_title), color = c.contentPrimary, style = RalvoliaTextStyles.cardTitle)
        Text(stringResource(R.string.devices_empty_message), color = c.contentSecondary, style = RalvoliaTextStyles.body)
        PrimaryButton(stringResource(R.string.devices_add), onAddDevice)
    }
}

/**
 * A null or empty name falls back to the default string, while a name of only spaces is shown as
 * it is. It is read-only because it only reads a resource.
 */
@Composable @ReadOnlyComposable fun deviceName(device: UserDeviceSummary): String = device.name?.takeIf { it.isNotEmpty() } ?: stringResource(R.string.devices_default_name)

@Composable
private fun DeviceRow(summary: UserDeviceSummary, onClick: () -> Unit) {
    val c = RalvoliaTheme.colors
    QuietCard(Modifier.clip(RoundedCornerShape(RalvoliaRadius.lg)).clickable(role = Role.Button, onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(RalvoliaLayout.playButtonSize).clip(RoundedCornerShape(RalvoliaRadius.md)).background(c.background), contentAlignment = Alignment.Center) {
                Icon(painterResource(R.drawable.devices_ic_drive), null, Modifier.size(RalvoliaLayout.iconRegular), c.contentPrimary)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs)) {
                Text(deviceName(summary), color = c.contentPrimary, style = RalvoliaTextStyles.cardTitle)
                Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                    // The model and its separator are emitted together, so with no model the row
                    // shows only the status label and no leading separator.
                    summary.model?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = c.contentSecondary, style = RalvoliaTextStyles.caption)
                        Text(stringResource(R.string.devices_common_separator), color = c.contentSecondary, style = RalvoliaTextStyles.caption)
                    }
                    DeviceStatusLabel(summary.status)
                }
            }
            Icon(painterResource(RalvoliaIcons.actionChevronRight), null, Modifier.size(14.dp), c.contentSecondary)
        }
    }
}

@Composable private fun DeviceStatusLabel(status: String?) {
    val c = RalvoliaTheme.colors
    // Only the exact lowercase values "online" and "offline" get a dot. Null, any other value or a
    // different case such as "Online" shows the bound label instead.
    if (status != "online" && status != "offline") { Text(stringResource(R.string.devices_status_bound), color = c.contentSecondary, style = RalvoliaTextStyles.caption); return }
    // The dot and the text share this color: success when online, secondary when offline.
    val color = if (status == "online") c.success else c.contentSecondary
    Row(horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        Text(stringResource(if (status == "online") R.string.devices_status_online else R.string.devices_status_offline), color = color, style = RalvoliaTextStyles.caption)
    }
}

@Composable
private fun DeviceOverview(summary: UserDeviceSummary, onManage: () -> Unit) {
    val c = RalvoliaTheme.colors
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.devices_storage), color = c.ink, style = DevicesTextStyles.subheadline, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // The storage value is always the unavailable text, whatever the summary holds.
            Text(stringResource(R.string.devices_storage_unavailable), color = c.muted, style = RalvoliaTextStyles.caption)
        }
        // An empty track with no fill drawn over it: a 5.dp pill at 8% ink.
        Box(
            Modifier
                .padding(top = 11.dp)
                .fillMaxWidth()
                .height(5.dp)
                .clip(CircleShape)
                .background(c.ink.copy(alpha = 0.08f)),
        )
        OverviewHeading(stringResource(R.string.devices_details), 30)
        // Each detail row appears only for a non-null, non-empty value. If all three are missing,
        // the Details heading stands alone.
        summary.model?.takeIf { it.isNotEmpty() }?.let {
            OverviewRow(stringResource(R.string.devices_detail_model), it)
        }
        summary.firmwareVersion?.takeIf { it.isNotEmpty() }?.let {
            OverviewRow(stringResource(R.string.devices_detail_firmware), it)
        }
        summary.lastSeenAt?.takeIf { it.isNotEmpty() }?.let {
            // A timestamp that cannot be parsed is shown as the raw string.
            OverviewRow(stringResource(R.string.devices_detail_last_seen), formattedLastSeen(it))
        }

        OverviewHeading(stringResource(R.string.devices_settings), 28)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(role = Role.Button, onClick = onManage),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.devices_manage_device), Modifier.weight(1f), color = c.ink, style = DevicesTextStyles.body)
            RalvoliaIcon(RalvoliaIcons.actionChevronRight, Modifier, 16.dp, c.ink)
        }
    }
}

@Composable
private fun OverviewHeading(text: String, top: Int) {
    Text(
        text,
        Modifier
            .padding(top = top.dp)
            .semantics { heading() },
        color = RalvoliaTheme.colors.ink,
        style = DevicesTextStyles.headline,
    )
}

@Composable
private fun OverviewRow(title: String, value: String) {
    val c = RalvoliaTheme.colors
    Column(verticalArrangement = Arrangement.Top) {
        Row(Modifier.fillMaxWidth().heightIn(min = 50.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = c.ink, style = DevicesTextStyles.subheadline)
            Spacer(Modifier.width(12.dp).weight(1f))
            Text(value, color = c.muted, style = DevicesTextStyles.subheadline, textAlign = TextAlign.End)
        }
        // A 1.dp divider at 8% ink sits under every detail row, the last one included.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.ink.copy(alpha = 0.08f)))
    }
}

@Composable
fun formattedLastSeen(raw: String): String {
    // The first locale of the current configuration picks the date and time wording.
    val locale = LocalConfiguration.current.locales[0]
    // Instant.parse is tried first. If it throws, OffsetDateTime.parse is tried. If both fail, the
    // elvis returns raw unchanged, so this function never throws on bad input.
    val instant: Instant = runCatching { Instant.parse(raw) }.getOrElse {
        runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
    } ?: return raw
    // Medium date with short time, shown in the device's default zone, so the same instant reads
    // differently on devices set to different zones.
    return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale).withZone(ZoneId.systemDefault()).format(instant)
}

@Composable
fun DeviceListRoute(
    store: DeviceStore,
    onClose: () -> Unit,
    onAddDevice: () -> Unit,
    onOpenDevice: (UserDeviceSummary) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Refreshes launched here belong to the composition and are cancelled when the route leaves
    // it.
    val scope = rememberCoroutineScope()
    val devices by store.devices.collectAsStateWithLifecycle()
    val loading by store.isLoading.collectAsStateWithLifecycle()
    val error by store.lastError.collectAsStateWithLifecycle()
    // Kept locally rather than taken from the store, so it is true only during a pull-triggered
    // refresh and not during the initial load or a retry.
    val refreshing = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The hero stays still when system animations are turned off.
    val animateHero = remember(context) {
        // Reads the system animator duration scale, taking 1f when the setting is absent. Being
        // remembered per context, a change made while the screen is shown is not picked up until
        // the context changes.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) != 0f
    }
    // The Unit key runs this once on entering composition, not on recomposition. It runs again if
    // the route leaves and comes back.
    LaunchedEffect(Unit) { store.refresh() }
    DeviceListContent(
        DeviceListUiState(devices, loading, error != null, refreshing.value),
        onClose,
        onAddDevice,
        onOpenDevice,
        {
            // The finally block clears the flag even when refresh throws or the coroutine is
            // cancelled, so the indicator cannot stay stuck on.
            scope.launch {
                refreshing.value = true
                try {
                    store.refresh()
                } finally {
                    refreshing.value = false
                }
            }
        },
        { scope.launch { store.refresh() } },
        modifier.background(RalvoliaTheme.colors.paper).windowInsetsPadding(WindowInsets.safeDrawing),
        animateHero,
    )
}
