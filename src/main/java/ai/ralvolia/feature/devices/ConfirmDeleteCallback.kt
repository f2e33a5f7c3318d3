/*
 * Calling this object runs the model's confirmDelete and returns whatever it returns.
 */
package ai.ralvolia.feature.devices

internal class ConfirmDeleteCallback(private val model: DeviceWifiSettingsModel) : () -> Unit {
    override fun invoke() = model.confirmDelete()
}
