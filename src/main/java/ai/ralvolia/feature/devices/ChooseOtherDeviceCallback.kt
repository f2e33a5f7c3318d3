/*
 * Exposes the model's chooseOtherDevice as a plain no-argument function value.
 */
package ai.ralvolia.feature.devices

internal class ChooseOtherDeviceCallback(private val model: DeviceWifiSettingsModel) : () -> Unit {
    override fun invoke() = model.chooseOtherDevice()
}
