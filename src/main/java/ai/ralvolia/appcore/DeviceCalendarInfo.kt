package ai.ralvolia.appcore

/** A calendar available on the device. */
data class DeviceCalendarInfo(
    val id: String,
    val title: String,
    val accountId: String,
    val accountName: String,
    /** Calendar color. */
    val color: Int,
    val kind: DeviceCalendarKind,
    val isPrimary: Boolean,
)
