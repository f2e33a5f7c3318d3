/*
 * Forwards the profile and the Boolean flag, in that order, to the model's setAutoConnect,
 * exposing it as a two-argument function value.
 */
package ai.ralvolia.feature.devices

import ai.ralvolia.bleprotocol.SavedWifiProfile

internal class SetAutoConnectCallback(private val model: DeviceWifiSettingsModel) :
    (SavedWifiProfile, Boolean) -> Unit {
    override fun invoke(profile: SavedWifiProfile, autoConnect: Boolean) =
        model.setAutoConnect(profile, autoConnect)
}
