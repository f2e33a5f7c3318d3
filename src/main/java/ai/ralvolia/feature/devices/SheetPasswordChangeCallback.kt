/*
 * Passes each password string it receives straight to the model's sheetPasswordChange.
 */
package ai.ralvolia.feature.devices

internal class SheetPasswordChangeCallback(private val model: DeviceWifiSettingsModel) : (String) -> Unit {
    override fun invoke(password: String) = model.sheetPasswordChange(password)
}
