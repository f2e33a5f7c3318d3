package ai.ralvolia.ble

/** GATT reported a non-success status. */
class GattStatusException(
    val status: Int,
) : Exception("GATT status 0x${status.toString(16)}")
