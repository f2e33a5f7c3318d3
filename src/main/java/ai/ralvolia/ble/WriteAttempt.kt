package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleError
import ai.ralvolia.bleprotocol.BleProtocolException
import java.util.UUID

/**
 * Writes [value] to [characteristic] over the session's link. A GATT status failure
 * is translated by [failure]; when it yields no exception, the status is reported as
 * [BleError.GattStatus].
 */
internal suspend fun RalvoliaBleService.Session.writeAttempt(
    characteristic: UUID,
    value: ByteArray,
    failure: (Int) -> BleProtocolException?,
) {
    // Only GattStatusException is translated here; any other failure from the write propagates
    // unchanged to the caller.
    try {
        link.write(characteristic, value)
    } catch (e: GattStatusException) {
        throw failure(e.status) ?: BleError.GattStatus(e.status)
    }
}
