/*
 * Lists the failures raised by encoding and decoding, each with a fixed message. Device error
 * codes 1 to 4 map to NotFound, FullOrInvalid, StorageFailed and Full.
 */
package ai.ralvolia.bleprotocol

sealed class WifiManagementError(message: String) : BleProtocolException(message) {
    class InvalidInput : WifiManagementError("Invalid Wi-Fi name or password")
    class InvalidResponse : WifiManagementError("Invalid Wi-Fi data from the device")
    class Unavailable : WifiManagementError("Wi-Fi management unavailable")
    class NotFound : WifiManagementError("Wi-Fi not found on the device")
    class FullOrInvalid : WifiManagementError("Wi-Fi name or password refused")
    class StorageFailed : WifiManagementError("Wi-Fi storage failed")
    class Full : WifiManagementError("Saved Wi-Fi list full")
}
