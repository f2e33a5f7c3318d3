/*
 * Tracks which owner IDs have the server-may-hold flag set. An empty owner ID always reads false
 * and is never stored.
 */
package ai.ralvolia.appcore

/** In-memory implementation. */
class InMemoryDeviceCalendarSyncPreferences : DeviceCalendarSyncPreferences {
    private val held = mutableSetOf<String>()

    override fun serverMayHold(ownerId: String): Boolean =
        ownerId.isNotEmpty() && held.contains(ownerId)

    override fun setServerMayHold(held: Boolean, ownerId: String) {
        if (ownerId.isEmpty()) return
        if (held) this.held.add(ownerId) else this.held.remove(ownerId)
    }
}
