/*
 * Decodes status notifications and passes each one to the session's optional handler, ignoring
 * other characteristics.
 */
package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleProtocol

import kotlinx.coroutines.flow.FlowCollector

internal class StatusNotificationCollector(
    private val session: RalvoliaBleService.Session,
) : FlowCollector<GattNotification> {
    override suspend fun emit(value: GattNotification) {
        if (value.characteristic != BleProtocol.STATUS_UUID) return
        val status = BleProtocol.decodeStatus(value.value)
        // Only the phone_connected code replaces the stored phone status; other codes leave it
        // unchanged.
        if (status.code == "phone_connected") session.phoneStatus = status
        session.statusHandler?.invoke(status)
    }
}
