package ai.ralvolia.ble

import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * A single peripheral connection: connect, MTU, service discovery, writes to a characteristic,
 * notification subscription, reads, disconnect.
 */
interface GattLink {
    val isConnected: Boolean

    /**
     * The link starts unconnected, so this must finish before MTU, discovery, reads, writes or
     * subscriptions.
     */
    suspend fun connect()

    /** Requests [mtu] and returns the negotiated MTU. */
    suspend fun requestMtu(mtu: Int): Int

    suspend fun close()

    /** Characteristic UUIDs the peripheral exposes under [service]. */
    suspend fun discoverCharacteristics(service: UUID): Set<UUID>

    /** Writes [value] to [characteristic]. */
    suspend fun write(
        characteristic: UUID,
        value: ByteArray,
    )

    /**
     * Only subscribed characteristics deliver values on notifications, so subscribe before relying
     * on them.
     */
    suspend fun subscribe(characteristic: UUID)

    suspend fun read(characteristic: UUID): ByteArray

    /** Notifications for subscribed characteristics. */
    val notifications: Flow<GattNotification>
}
