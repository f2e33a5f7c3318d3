/*
 * Turns the model's addTapped action into a no-argument function value that forwards each call.
 */
package ai.ralvolia.feature.devices

internal class AddTappedCallback(private val model: DeviceWifiSettingsModel) : () -> Unit {
    override fun invoke() = model.addTapped()
}
