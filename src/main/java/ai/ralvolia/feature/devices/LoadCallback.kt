/*
 * Wraps the model's load so it can be handed around as a no-argument function.
 */
package ai.ralvolia.feature.devices

internal class LoadCallback(private val model: DeviceWifiSettingsModel) : () -> Unit {
    override fun invoke() = model.load()
}
