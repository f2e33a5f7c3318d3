package ai.ralvolia.appcore

/**
 * Per-owner flag telling whether the server may hold the device-calendar
 * data. Stored keys start with [HELD_PREFIX].
 */
public interface DeviceCalendarSyncPreferences {
    public fun serverMayHold(ownerId: String): Boolean
    /**
     * The argument order differs from the getter: the flag comes first, then ownerId.
     */
    public fun setServerMayHold(held: Boolean, ownerId: String)

    public companion object {
        public const val HELD_PREFIX: String = "ralvolia.calendarDeviceSync.v1.serverMayHold."
    }
}
