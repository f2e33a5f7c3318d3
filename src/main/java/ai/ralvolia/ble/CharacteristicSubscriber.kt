/*
 * Subscribes to one characteristic on the session's link, turning a GattStatusException into
 * BleError.GattStatus with the same status code.
 */
package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleError

import java.util.UUID

internal class CharacteristicSubscriber(
    private val session: RalvoliaBleService.Session,
    private val characteristic: UUID,
) {
    suspend operator fun invoke() {
        try {
            session.link.subscribe(characteristic)
        } catch (e: GattStatusException) {
            throw BleError.GattStatus(e.status)
        }
    }
}
