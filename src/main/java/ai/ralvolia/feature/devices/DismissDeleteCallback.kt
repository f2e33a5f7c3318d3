/*
 * Exposes the model's dismissDelete as a no-argument function, forwarding every invocation.
 */
package ai.ralvolia.feature.devices

internal class DismissDeleteCallback(private val model: DeviceWifiSettingsModel) : () -> Unit {
    override fun invoke() = model.dismissDelete()
}
