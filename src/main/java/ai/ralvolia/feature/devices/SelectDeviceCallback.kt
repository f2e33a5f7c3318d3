/*
 * Adapts the model's select into a function taking one DiscoveredDevice, passed straight through.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.bleprotocol.DiscoveredDevice

internal class SelectDeviceCallback(private val model: DeviceWifiSettingsModel) : (DiscoveredDevice) -> Unit {
    override fun invoke(device: DiscoveredDevice) = model.select(device)
}
