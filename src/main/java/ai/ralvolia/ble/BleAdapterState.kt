/*
 * Lists the six readiness conditions a Bluetooth adapter can report.
 */
package ai.ralvolia.ble

/** Bluetooth adapter readiness. */
enum class BleAdapterState {
    PoweredOn,
    PoweredOff,
    Changing,
    Unauthorized,
    LocationOff,
    Unsupported,
}
