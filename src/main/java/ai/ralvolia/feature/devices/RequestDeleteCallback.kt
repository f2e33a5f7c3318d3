/*
 * Forwards each SavedWifiProfile it receives to the model's requestDelete, so that action can
 * travel as a function value.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.bleprotocol.SavedWifiProfile

internal class RequestDeleteCallback(private val model: DeviceWifiSettingsModel) : (SavedWifiProfile) -> Unit {
    override fun invoke(profile: SavedWifiProfile) = model.requestDelete(profile)
}
