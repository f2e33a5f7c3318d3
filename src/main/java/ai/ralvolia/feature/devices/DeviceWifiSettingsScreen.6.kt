package ai.ralvolia.feature.devices

import ai.ralvolia.designsystem.RalvoliaLayout
import ai.ralvolia.designsystem.RalvoliaSpacing
import ai.ralvolia.designsystem.RalvoliaTextStyles
import ai.ralvolia.designsystem.RalvoliaTheme
import ai.ralvolia.designsystem.PrimaryButton
import ai.ralvolia.designsystem.QuietPageHeader
import ai.ralvolia.feature.devices.R

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * The focus and bring-into-view requesters default to remembered instances, so a caller may supply
 * its own to drive focus or scrolling from outside.
 */
@Composable
internal fun AddDeviceWifiSheetContent(
    state: AddDeviceWifiUiState,
    actions: AddDeviceWifiActions,
    modifier: Modifier = Modifier,
    passwordFocus: FocusRequester = remember { FocusRequester() },
    credentials: BringIntoViewRequester = remember { BringIntoViewRequester() },
) {
    val colors = RalvoliaTheme.colors

    Column(modifier = modifier.fillMaxWidth().background(colors.canvas)) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = RalvoliaSpacing.sm)) {
            // Cancel is disabled while joining, so the sheet cannot be dismissed partway through a
            // join.
            DevicesTextButton(
                text = stringResource(ai.ralvolia.designsystem.R.string.common_cancel),
                onClick = actions.onCancel,
                modifier = Modifier.padding(horizontal = RalvoliaSpacing.sm),
                enabled = !state.joining,
            )
        }
        // Only this body scrolls; the Cancel row above stays fixed at the top.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(RalvoliaLayout.pageHorizontalInset),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            QuietPageHeader(
                title = stringResource(R.string.devices_wifi_add),
                subtitle = stringResource(R.string.devices_wifi_add_subtitle),
            )
            DevicePanel {
                // The panel's receiver scope is passed through so the content can lay itself out
                // inside it.
                AddDeviceWifiSheetPanelContent(state, actions, colors, this)
            }
            // Credentials panel is scrolled into view when the keyboard opens.
            DevicePanel(modifier = Modifier.bringIntoViewRequester(credentials)) {
                // Autocorrect is off so the network name is sent exactly as typed; Next moves the
                // keyboard on toward the password field.
                DevicesTextField(
                    value = state.ssid,
                    onValueChange = actions.onSsidChange,
                    label = stringResource(R.string.devices_provision_ssid),
                    enabled = !state.joining,
                    options =
                        KeyboardOptions(
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Next,
                        ),
                )
                // The Done key checks both flags itself because it can fire while the button below
                // is disabled or loading, which would otherwise start a second join.
                DevicesPasswordField(
                    value = state.password,
                    onValueChange = actions.onPasswordChange,
                    visible = state.isPasswordVisible,
                    onToggleVisible = actions.onTogglePasswordVisible,
                    enabled = !state.joining,
                    focusRequester = passwordFocus,
                    actions =
                        KeyboardActions(
                            onDone = {
                                if (state.canJoin && !state.joining) actions.onJoin()
                            },
                        ),
                )
            }
            state.errorText?.let {
                Text(
                    text = it.resolve(),
                    style = RalvoliaTextStyles.caption,
                    color = colors.danger,
                )
            }
            // The progress panel is present only while progress is non-null.
            state.progress?.let { progress ->
                DevicePanel {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(RalvoliaSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The spinner shows only while joining; a Verifying or Joined message
                        // stays visible without it.
                        if (state.joining) DevicesProgress()
                        Text(
                            text =
                                when (progress) {
                                    AddWifiProgress.Verifying -> stringResource(R.string.devices_wifi_unlock_verifying)
                                    is AddWifiProgress.Joining -> stringResource(R.string.devices_wifi_joining, progress.ssid)
                                    is AddWifiProgress.Joined -> stringResource(R.string.devices_wifi_joined, progress.ssid)
                                },
                            style = DevicesTextStyles.body,
                            color = colors.ink,
                        )
                    }
                }
            }
            // Enabled follows canJoin alone, while loading reflects joining; the keyboard path
            // applies both checks separately.
            PrimaryButton(
                text = stringResource(R.string.devices_wifi_join),
                onClick = actions.onJoin,
                loading = state.joining,
                enabled = state.canJoin,
            )
        }
    }
}
