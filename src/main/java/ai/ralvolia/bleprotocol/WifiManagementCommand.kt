/*
 * Defines the command set, where each command carries the opcode byte that encode writes first.
 * Upsert is a plain class with hand-written equality and hashing over all three fields, and its
 * toString hides the password.
 */
package ai.ralvolia.bleprotocol

sealed class WifiManagementCommand(val opcode: Int) {
    data object List : WifiManagementCommand(1)

    class Upsert(
        val ssid: String,
        val password: String,
        val autoConnect: Boolean
    ) : WifiManagementCommand(2) {
        override fun equals(other: Any?) =
            other is Upsert && other.ssid == ssid && other.password == password && other.autoConnect == autoConnect

        override fun hashCode() = (ssid.hashCode() * 31 + password.hashCode()) * 31 + autoConnect.hashCode()

        /**
         * The password is left out of the string so it does not appear in logs.
         */
        override fun toString() = "Upsert(ssid=$ssid, password=<redacted>, autoConnect=$autoConnect)"
    }

    data class SetAuto(val id: UInt, val enabled: Boolean) : WifiManagementCommand(3)
    data class Delete(val id: UInt) : WifiManagementCommand(4)
    data class Connect(val id: UInt) : WifiManagementCommand(6)
}
