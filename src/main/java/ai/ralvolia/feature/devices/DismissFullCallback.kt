/*
 * Each invocation delegates to the model's dismissFull with no extra logic.
 */
package ai.ralvolia.feature.devices

internal class DismissFullCallback(private val model: DeviceWifiSettingsModel) : () -> Unit {
    override fun invoke() = model.dismissFull()
}
