/*
 * Adapts the model's connect into a function taking one SavedWifiProfile, passing it through
 * unchanged.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.bleprotocol.SavedWifiProfile

internal class ConnectCallback(private val model: DeviceWifiSettingsModel) : (SavedWifiProfile) -> Unit {
    override fun invoke(profile: SavedWifiProfile) = model.connect(profile)
}
