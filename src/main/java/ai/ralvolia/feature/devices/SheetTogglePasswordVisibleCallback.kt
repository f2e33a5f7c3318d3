/*
 * Exposes the model's sheetTogglePasswordVisible as a no-argument function, forwarding each call.
 */
package ai.ralvolia.feature.devices

internal class SheetTogglePasswordVisibleCallback(private val model: DeviceWifiSettingsModel) : () -> Unit {
    override fun invoke() = model.sheetTogglePasswordVisible()
}
