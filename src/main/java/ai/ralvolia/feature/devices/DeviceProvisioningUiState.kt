/*
 * Holds the state a device provisioning screen renders: the store's phase and outcome, discovered
 * devices, readable Wi-Fi networks, and the SSID and password being typed. The store supplies
 * phase, outcome and status texts, while the form fields change with user input. Derived flags
 * read only phase and SSID, so copying with a new phase updates busy, sending and start
 * availability together.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.appcore.DeviceProvisioningStore
import ai.ralvolia.appcore.DeviceText
import ai.ralvolia.bleprotocol.DiscoveredDevice
import ai.ralvolia.bleprotocol.WifiNetwork

data class DeviceProvisioningUiState(
  val phase: DeviceProvisioningStore.Phase = DeviceProvisioningStore.Phase.IDLE,
  val outcome: DeviceProvisioningStore.Outcome? = null,
  val devices: List<DiscoveredDevice> = emptyList(),
  val selectedDevice: DiscoveredDevice? = null,
  val networks: List<WifiNetwork> = emptyList(),
  /** Why the saved-network list in [networks] could not be read. */
  val wifiScanIssue: DeviceProvisioningStore.WifiScanIssue? = null,
  val statusText: DeviceText? = null,
  val statusDetail: DeviceText? = null,
  /** Seconds left for the owner to confirm on the device. */
  val ownerConfirmationSecondsLeft: Int? = null,
  /** Whether the next start would resend credentials. */
  val resendsOnRetry: Boolean = false,
  val ssid: String = "",
  val password: String = "",
  val isPasswordVisible: Boolean = false,
  val selectedNetwork: String? = null,
) {
  /**
   * Busy covers every phase with work in progress: scanning for devices, reading Wi-Fi, sending
   * credentials and waiting for the device; IDLE counts as not busy.
   */
  val isBusy: Boolean
    get() =
      phase == DeviceProvisioningStore.Phase.SCANNING_DEVICES ||
        phase == DeviceProvisioningStore.Phase.READING_WIFI ||
        phase == DeviceProvisioningStore.Phase.SENDING_CREDENTIALS ||
        phase == DeviceProvisioningStore.Phase.WAITING_FOR_DEVICE

  /**
   * Sending is the part of busy after credentials start going out, including the wait for the
   * device to respond.
   */
  val isSending: Boolean
    get() =
      phase == DeviceProvisioningStore.Phase.SENDING_CREDENTIALS ||
        phase == DeviceProvisioningStore.Phase.WAITING_FOR_DEVICE

  /**
   * Start needs a non-blank SSID and a phase that is not busy; the password may be empty, but an
   * SSID of only spaces blocks start even when idle.
   */
  val canStart: Boolean
    get() =
      ssid.isNotBlank() &&
        !isBusy &&
        phase != DeviceProvisioningStore.Phase.READING_WIFI
}
