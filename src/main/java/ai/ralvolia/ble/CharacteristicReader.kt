/*
 * Reads one characteristic's bytes over the session's link, rethrowing a GattStatusException as
 * BleError.GattStatus carrying the same status code.
 */
package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleError

import java.util.UUID

internal class CharacteristicReader(
    private val session: RalvoliaBleService.Session,
    private val characteristic: UUID,
) {
    suspend operator fun invoke(): ByteArray =
        try {
            session.link.read(characteristic)
        } catch (e: GattStatusException) {
            throw BleError.GattStatus(e.status)
        }
}
