/*
 * Calling this object runs the model's search and returns its result.
 */
package ai.ralvolia.feature.devices

internal class SearchCallback(private val model: DeviceWifiSettingsModel) : () -> Unit {
    override fun invoke() = model.search()
}
