package ai.ralvolia.bleprotocol

/** Base of the BLE protocol failures: [BleError], [WifiManagementError] and [WifiOwnerUnlockError]. */
open class BleProtocolException(override val message: String) : Exception(message)
