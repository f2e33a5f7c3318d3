package ai.ralvolia.ble

/** A scan hit: peripheral address, advertised name, manufacturer payload, and signal strength. */
class BleAdvertisement(
    val address: String,
    val localName: String?,
    val manufacturerPayload: ByteArray?,
    val rssi: Int,
)
