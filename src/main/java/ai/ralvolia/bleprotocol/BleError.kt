/*
 * Defines the failures raised by the BLE provisioning code as one sealed hierarchy under
 * BleProtocolException, so callers can match every case exhaustively. Each subtype fixes its own
 * user-facing message. Some subtypes also carry the value that caused the failure, such as a
 * characteristic name, an operation, a join failure, a GATT status or a transport failure, and
 * that value appears in the message.
 */
package ai.ralvolia.bleprotocol

import java.util.Locale

sealed class BleError(message: String) : BleProtocolException(message) {
    class PoweredOff : BleError("Bluetooth is off")
    class LocationServicesOff : BleError("Location is off")
    class BluetoothUnavailable : BleError("Bluetooth provisioning is not supported on this phone")
    class ServiceMissing : BleError("Provisioning service missing")
    class CharacteristicMissing(
        val name: BleTransportContract.CharacteristicName,
    ) : BleError("Characteristic missing: $name")
    class TimedOut(
        val operation: BleTransportContract.Operation,
    ) : BleError("Timed out: $operation")
    class DeviceUnavailable : BleError("Device out of range")
    class WifiLocked : BleError("Add Wi-Fi is not open on the device")
    class WifiRescanUnsupported : BleError("Wi-Fi rescan unsupported")
    class WifiScanFailed : BleError("Wi-Fi scan failed")
    /** The app has no Bluetooth permission. Distinct from [PoweredOff]. */
    class BluetoothUnauthorized : BleError("No Bluetooth permission")
    class WifiJoinFailed(
        val failure: WifiJoinFailure,
    ) : BleError("Wi-Fi join failed: $failure")
    /**
     * The status is written as uppercase hex padded to at least two digits, so 5 becomes "GATT
     * status 0x05" and 133 becomes "0x85".
     */
    class GattStatus(
        val status: Int,
    ) : BleError("GATT status 0x${status.toString(16).uppercase(Locale.ROOT).padStart(2, '0')}")
    class ValueTooLong(
        val name: BleTransportContract.CharacteristicName,
    ) : BleError("Value too long: $name")
    class Disconnected : BleError("Device disconnected")
    /**
     * decodeWifiNetworks throws this when the list bytes are not valid UTF-8 or do not decode as a
     * JSON list of networks.
     */
    class InvalidWifiResponse : BleError("Invalid Wi-Fi list")
    class OperationFailed(val failure: BleTransportContract.Failure) : BleError("Operation failed: $failure")
}
