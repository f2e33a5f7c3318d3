/*
 * Exposes the model's scanForSheet as a no-argument function, forwarding every call.
 */
package ai.ralvolia.feature.devices

internal class ScanForSheetCallback(private val model: DeviceWifiSettingsModel) : () -> Unit {
    override fun invoke() = model.scanForSheet()
}
