/*
 * Passes each ssid string it receives straight to the model's sheetSsidChange.
 */
package ai.ralvolia.feature.devices

internal class SheetSsidChangeCallback(private val model: DeviceWifiSettingsModel) : (String) -> Unit {
    override fun invoke(ssid: String) = model.sheetSsidChange(ssid)
}
