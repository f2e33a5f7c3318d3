/*
 * Shows one linked device's detail page, where the user can rename it, read its model, firmware
 * and last-seen time, open Wi-Fi management, or unlink it. DeviceDetailRoute keeps the editable
 * name, the last saved name and the saving and failure flags in Compose state. It packs them into
 * a DeviceDetailUiState and passes that to DeviceDetailContent. DeviceDetailContent only draws
 * that state and sends user actions back through its callbacks. A save runs the store's rename
 * call in a coroutine and writes the outcome back into the route's state, which causes a
 * recomposition.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceStore
import ai.ralvolia.designsystem.RalvoliaControlHeight
import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaRadius
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietCard
import ai.ralvolia.designsystem.QuietTextField
import ai.ralvolia.designsystem.SettingNavigationRow
import ai.ralvolia.network.models.UserDeviceSummary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization

import kotlinx.coroutines.launch

/**
 * Has no state of its own: everything it shows comes from state, and every user action is passed
 * to the matching callback. This lets it be previewed or tested with any DeviceDetailUiState.
 */
@Composable
fun DeviceDetailContent(
    state: DeviceDetailUiState,
    onBack: () -> Unit,
    onNameChange: (String) -> Unit,
    onSave: () -> Unit,
    onManageWifi: () -> Unit,
    onUnlink: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = RalvoliaTheme.colors
    val device = state.device
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Sits outside the scrolling column, so the top bar stays in place while the content under
        // it scrolls.
        DevicesTopBar(onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(RalvoliaLayout.pageHorizontalInset),
            verticalArrangement = Arrangement.spacedBy(RalvoliaSpacing.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            // Uses savedName, not the name being edited, so the heading changes only after a
            // rename succeeds. A blank saved name shows the default device name string.
            Text(
                text = state.savedName.ifEmpty { stringResource(R.string.devices_default_name) },
                style = DevicesTextStyles.title2,
                color = colors.ink,
                modifier = Modifier.semantics { heading() },
            )

            DevicePanel {
                PanelHeading(stringResource(R.string.devices_detail_name))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(RalvoliaRadius.md))
                        .background(colors.canvas)
                        .padding(horizontal = RalvoliaSpacing.md),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Every keystroke goes to onNameChange, and the field shows the text only once
                    // the caller feeds it back in as state.name.
                    QuietTextField(
                        value = state.name,
                        onValueChange = onNameChange,
                        placeholder = stringResource(R.string.devices_detail_name_field),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    )
                }
                // The button is enabled only when state.canSave allows it, and it shows its
                // loading look while a rename is in progress.
                PrimaryButton(
                    text = stringResource(R.string.devices_common_save),
                    onClick = onSave,
                    isLoading = state.isSaving,
                    enabled = state.canSave,
                )
            }

            DevicePanel {
                PanelHeading(stringResource(R.string.devices_detail_information))
                // Each information row appears only when its value is non-null and non-empty. If
                // all three are missing, the panel shows just its heading.
                device.model?.takeIf { it.isNotEmpty() }?.let { DevicesValueRow(stringResource(R.string.devices_detail_model), it) }
                device.firmwareVersion?.takeIf { it.isNotEmpty() }?.let {
                    DevicesValueRow(stringResource(R.string.devices_detail_firmware), it)
                }
                device.lastSeenAt?.takeIf { it.isNotEmpty() }?.let {
                    // The raw lastSeenAt string is passed through formattedLastSeen before
                    // display.
                    DevicesValueRow(stringResource(R.string.devices_detail_last_seen), formattedLastSeen(it))
                }
            }

            // Stays visible while mutationFailed is true. The route clears it only when a later
            // rename succeeds.
            if (state.mutationFailed) {
                Text(
                    text = stringResource(R.string.devices_detail_change_failed),
                    style = DevicesTextStyles.subheadline,
                    color = colors.danger,
                )
            }

            // The card and the row inside it both call onManageWifi, so a tap anywhere on the card
            // opens Wi-Fi management.
            QuietCard(
                modifier = Modifier
                    .clip(RoundedCornerShape(RalvoliaRadius.lg))
                    .clickable(role = Role.Button, onClick = onManageWifi),
            ) {
                SettingNavigationRow(
                    title = stringResource(R.string.devices_manage_wifi),
                    subtitle = stringResource(R.string.devices_nearby_required),
                    icon = painterResource(R.drawable.devices_ic_wifi),
                    onClick = onManageWifi,
                )
            }

            // The clip comes before clickable, so the press ripple stays inside the rounded shape.
            // heightIn gives the unlink text a tap area at least one regular control height tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = RalvoliaControlHeight.regular)
                    .clip(RoundedCornerShape(RalvoliaRadius.md))
                    .clickable(role = Role.Button, onClick = onUnlink),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.devices_detail_unbind),
                    style = RalvoliaTextStyles.cardTitle,
                    color = colors.danger,
                )
            }
        }
    }
}

/**
 * Owns the screen's mutable state and the rename flow, and hands DeviceDetailContent a fresh
 * DeviceDetailUiState on each recomposition.
 */
@Composable
fun DeviceDetailRoute(
    device: UserDeviceSummary,
    store: DeviceStore,
    onBack: () -> Unit,
    onManageWifi: () -> Unit,
    onUnlink: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val coroutineScope = rememberCoroutineScope()
    // Keyed on device.id, so opening a different device resets the field, while the value survives
    // configuration changes. A null device name starts as "".
    var name by rememberSaveable(device.id) { mutableStateOf(device.name.orEmpty()) }
    var savedName by rememberSaveable(device.id) { mutableStateOf(device.name.orEmpty()) }
    // Uses remember rather than rememberSaveable, so after the activity is recreated it starts
    // again as false.
    var isSaving by remember { mutableStateOf(false) }
    var mutationFailed by rememberSaveable { mutableStateOf(false) }

    val state = DeviceDetailUiState(
        device = device,
        name = name,
        savedName = savedName,
        isSaving = isSaving,
        mutationFailed = mutationFailed,
    )

    DeviceDetailContent(
        state = state,
        onBack = onBack,
        onNameChange = { name = it },
        onSave = {
            if (state.canSave) {
                // Only the trimmed text is sent and stored as savedName. For example, "  Kitchen "
                // saves as "Kitchen", but the field keeps showing the untrimmed text.
                val cleanedName = name.trim()
                isSaving = true
                coroutineScope.launch {
                    try {
                        val saved = store.rename(device, cleanedName)
                        // rename reports success as a Boolean. false turns the error message on,
                        // and true turns it off and updates the heading.
                        mutationFailed = !saved
                        if (saved) savedName = cleanedName
                    } finally {
                        // Runs even if rename throws or the coroutine is cancelled, so the button
                        // never stays stuck in its loading state. Any exception still propagates.
                        isSaving = false
                    }
                }
            }
        },
        onManageWifi = onManageWifi,
        onUnlink = onUnlink,
        modifier = modifier
            .background(RalvoliaTheme.colors.canvas)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    )
}
