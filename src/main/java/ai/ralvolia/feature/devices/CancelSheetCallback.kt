/*
 * Each invocation forwards straight to the model's cancelSheet, returning its result unchanged.
 */
package ai.ralvolia.feature.devices

internal class CancelSheetCallback(private val model: DeviceWifiSettingsModel) : () -> Unit {
    override fun invoke() = model.cancelSheet()
}
