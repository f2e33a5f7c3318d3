/*
 * Prepares a session by negotiating the MTU and then discovering the protocol service's
 * characteristics, storing both results on the session.
 */
package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.BleProtocol

internal class CharacteristicsPreparer(
    private val session: RalvoliaBleService.Session,
    private val service: RalvoliaBleService,
) {
    suspend operator fun invoke() {
        // Failures from MTU negotiation propagate unconverted, since only discovery is wrapped.
        session.mtu = service.negotiateMtu(session.link)
        try {
            session.characteristics = session.link.discoverCharacteristics(BleProtocol.SERVICE_UUID)
        } catch (e: GattStatusException) {
            throw BleError.GattStatus(e.status)
        }
    }
}
