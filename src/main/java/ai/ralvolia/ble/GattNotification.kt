package ai.ralvolia.ble

import java.util.UUID

/** A notification from a subscribed characteristic: [characteristic] UUID and the notified [value] bytes. */
class GattNotification(
    val characteristic: UUID,
    val value: ByteArray,
)
