/*
 * Groups the callbacks a device release screen can trigger, including retry or cancel for a given
 * release task; each one defaults to doing nothing.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.network.models.DeviceReleaseTask

class DeviceReleaseActions(
  val onBack: () -> Unit = {},
  val onUnlink: () -> Unit = {},
  val onConfirm: () -> Unit = {},
  val onDismissConfirm: () -> Unit = {},
  val onRetryTask: (DeviceReleaseTask) -> Unit = {},
  val onCancelTask: (DeviceReleaseTask) -> Unit = {},
  val onReconnectWifi: () -> Unit = {},
  val onRefresh: () -> Unit = {},
  val onDone: () -> Unit = {},
)
