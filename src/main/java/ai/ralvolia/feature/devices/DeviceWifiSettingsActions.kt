/*
 * Groups event callbacks, each defaulting to a no-op lambda, so a caller passes only the handlers
 * it needs and the others do nothing.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.SavedWifiProfile

/**
 * onConfirmDelete takes no profile, so the profile passed to onRequestDelete is not handed over
 * again when the deletion is confirmed.
 */
class DeviceWifiSettingsActions(
  val onBack: () -> Unit = {},
  val onSelectDevice: (DiscoveredDevice) -> Unit = {},
  val onScanAgain: () -> Unit = {},
  val onOtherDevice: () -> Unit = {},
  val onRetry: () -> Unit = {},
  val onSetUpAgain: () -> Unit = {},
  val onConnect: (SavedWifiProfile) -> Unit = {},
  val onSetAutoConnect: (SavedWifiProfile, Boolean) -> Unit = { _, _ -> },
  val onRequestDelete: (SavedWifiProfile) -> Unit = {},
  val onConfirmDelete: () -> Unit = {},
  val onDismissDelete: () -> Unit = {},
  val onAddWifi: () -> Unit = {},
  val onDismissFull: () -> Unit = {},
)
