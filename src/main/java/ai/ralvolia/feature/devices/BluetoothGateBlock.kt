package ai.ralvolia.feature.devices

/**
 * Why the add-device scan cannot start. [PermissionNeeded]/[PermissionDenied] carry
 * `location` to tell whether the location grant is the one concerned.
 */
sealed interface BluetoothGateBlock {
    data object Unsupported : BluetoothGateBlock

    data object BluetoothOff : BluetoothGateBlock

    data class PermissionNeeded(val location: Boolean) : BluetoothGateBlock

    /**
     * When location is false, the grant in question is not the location one.
     */
    data class PermissionDenied(val location: Boolean) : BluetoothGateBlock

    data object LocationOff : BluetoothGateBlock
}
