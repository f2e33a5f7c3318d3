/*
 * Turns Wi-Fi management commands into byte payloads and checks and parses the device's replies.
 * encode writes the command's opcode byte and then that command's fields, with ids as 4-byte
 * little-endian values. decode first checks a 10-byte header: byte 0 must be 1, the status byte
 * must be 0 to 2, the generation must be nonzero, and a current id of 0 becomes null. Status 0
 * gives a not-ready reply and status 2 throws Unavailable. Status 1 reads a body whose shape
 * depends on the command passed as expected. replyBody uses a similar header check but returns the
 * raw body instead.
 */
package ai.ralvolia.bleprotocol

object WifiManagementCodec {
    /**
     * Header layout: byte 0, status byte 1, generation in bytes 2 to 5, current profile id in
     * bytes 6 to 9.
     */
    const val HEADER_LENGTH = 10
    const val MAX_PASSWORD_BYTES = 63
    const val MAX_SAVED_PROFILES = 8
    const val MAX_SSID_BYTES = 32
    private const val STATUS_UNAVAILABLE = 2

    fun encode(command: WifiManagementCommand): ByteArray {
        val output = mutableListOf<Byte>()
        output.add(command.opcode.toByte())
        when (command) {
            // The list command has no arguments, so the opcode byte is the whole payload.
            WifiManagementCommand.List -> Unit
            is WifiManagementCommand.Upsert -> {
                val ssid = command.ssid.encodeToByteArray()
                val password = command.password.encodeToByteArray()
                // Every UTF-8 byte must be at least 32 and not 127, which rejects control
                // characters, while multibyte characters pass because their bytes are 0x80 or
                // above. The SSID must be 1 to 32 bytes and the password 0 to 63 bytes, so an
                // empty password is accepted.
                if (!(ssid + password).all { (it.toInt() and 0xff) >= 32 && (it.toInt() and 0xff) != 127 } ||
                    ssid.size !in 1..MAX_SSID_BYTES ||
                    password.size > MAX_PASSWORD_BYTES
                ) {
                    throw WifiManagementError.InvalidInput()
                }
                // Upsert layout is opcode, auto flag, SSID length, password length, SSID,
                // password; both lengths fit in one byte because of the caps checked above.
                output.add(if (command.autoConnect) 1 else 0)
                output.add(ssid.size.toByte())
                output.add(password.size.toByte())
                output.addAll(ssid.asList())
                output.addAll(password.asList())
            }
            is WifiManagementCommand.SetAuto -> {
                // Id 0 is refused because decode treats 0 as "no profile", both for the current id
                // and in list entries.
                if (command.id == 0u) throw WifiManagementError.InvalidInput()
                // SetAuto payload is 6 bytes: opcode, the id least significant byte first, then
                // the flag.
                output.appendUInt32(command.id)
                output.add(if (command.enabled) 1 else 0)
            }
            is WifiManagementCommand.Delete -> {
                if (command.id == 0u) throw WifiManagementError.InvalidInput()
                output.appendUInt32(command.id)
            }
            is WifiManagementCommand.Connect -> {
                if (command.id == 0u) throw WifiManagementError.InvalidInput()
                output.appendUInt32(command.id)
            }
        }
        return output.toByteArray()
    }

    fun decode(data: ByteArray, expected: WifiManagementCommand): WifiManagementReply {
        val bytes = data.toUnsigned()
        if (bytes.size < HEADER_LENGTH || bytes[0] != 1 || bytes[1] > 2) {
            throw WifiManagementError.InvalidResponse()
        }
        val generation = bytes.readUInt32(2)
        if (generation == 0u) throw WifiManagementError.InvalidResponse()
        // The header check guarantees 10 bytes, so this read is always in range.
        val currentID = bytes.readUInt32(6).takeIf { it != 0u }
        return when (bytes[1]) {
            STATUS_UNAVAILABLE -> throw WifiManagementError.Unavailable()
            0 -> WifiManagementReply(false, currentID, null)
            else -> {
                // A status-1 body starts with the echoed opcode, which must match the expected
                // command, followed by an error code byte.
                if (bytes.size < HEADER_LENGTH + 2 || bytes[HEADER_LENGTH] != expected.opcode) {
                    throw WifiManagementError.InvalidResponse()
                }
                val errorCode = bytes[HEADER_LENGTH + 1]
                if (errorCode != 0) {
                    // Device error codes 1 to 4 map to specific errors, and any other nonzero code
                    // counts as a malformed reply.
                    throw when (errorCode) {
                        1 -> WifiManagementError.NotFound()
                        2 -> WifiManagementError.FullOrInvalid()
                        3 -> WifiManagementError.StorageFailed()
                        4 -> WifiManagementError.Full()
                        else -> WifiManagementError.InvalidResponse()
                    }
                }

                val result = if (expected == WifiManagementCommand.List) {
                    // A list body adds a profile count at byte 12, at most 8.
                    if (bytes.size < HEADER_LENGTH + 3 || bytes[HEADER_LENGTH + 2] > MAX_SAVED_PROFILES) {
                        throw WifiManagementError.InvalidResponse()
                    }
                    var offset = HEADER_LENGTH + 3
                    val profiles = mutableListOf<SavedWifiProfile>()
                    // Each entry has a 4-byte id, an auto byte (0 or 1), a length byte and the
                    // SSID bytes; for example, a 4-byte name takes 10 bytes and moves offset from
                    // 13 to 23.
                    repeat(bytes[HEADER_LENGTH + 2]) {
                        if (offset + 6 > bytes.size) throw WifiManagementError.InvalidResponse()
                        val id = bytes.readUInt32(offset)
                        val autoByte = bytes[offset + 4]
                        val length = bytes[offset + 5]
                        val nameStart = offset + 6
                        if (id == 0u || autoByte > 1 || length !in 1..MAX_SSID_BYTES || nameStart + length > bytes.size) {
                            throw WifiManagementError.InvalidResponse()
                        }
                        // The slice comes from the original signed array; a null result from
                        // decodeUtf8OrNull rejects the whole reply.
                        val ssid = data.copyOfRange(nameStart, nameStart + length).decodeUtf8OrNull() ?:
                            throw WifiManagementError.InvalidResponse()
                        profiles.add(SavedWifiProfile(id, ssid, autoByte == 1))
                        offset = nameStart + length
                    }
                    // Any bytes left after the last entry make the reply invalid.
                    if (offset != bytes.size) throw WifiManagementError.InvalidResponse()
                    WifiManagementResult.Listed(SavedWifiSnapshot(profiles, currentID))
                } else when (expected) {
                    is WifiManagementCommand.Upsert -> {
                        // An upsert reply is exactly 16 bytes: echoed opcode, error code and the
                        // 4-byte id the device assigned.
                        if (bytes.size != HEADER_LENGTH + 6) throw WifiManagementError.InvalidResponse()
                        WifiManagementResult.Upserted(bytes.readUInt32(HEADER_LENGTH + 2))
                    }
                    is WifiManagementCommand.SetAuto -> {
                        if (bytes.size != HEADER_LENGTH + 2) throw WifiManagementError.InvalidResponse()
                        WifiManagementResult.AutoChanged
                    }
                    is WifiManagementCommand.Delete -> {
                        if (bytes.size != HEADER_LENGTH + 2) throw WifiManagementError.InvalidResponse()
                        WifiManagementResult.Deleted
                    }
                    else -> {
                        if (bytes.size != HEADER_LENGTH + 2) throw WifiManagementError.InvalidResponse()
                        WifiManagementResult.Connecting
                    }
                }
                WifiManagementReply(true, currentID, result)
            }
        }
    }

    // Returns the bytes after the header, or null when the device is not ready.
    fun replyBody(data: ByteArray): ByteArray? {
        val bytes = data.toUnsigned()
        // A zero generation is accepted only with status 2, which then throws Unavailable.
        if (bytes.size < HEADER_LENGTH || bytes[0] != 1 || bytes[1] > 2 ||
            bytes.readUInt32(2) == 0u && bytes[1] != STATUS_UNAVAILABLE
        ) {
            throw WifiManagementError.InvalidResponse()
        }
        if (bytes[1] == STATUS_UNAVAILABLE) throw WifiManagementError.Unavailable()
        // Status 1 returns everything after byte 10, which may be empty.
        return if (bytes[1] == 0) null else data.copyOfRange(HEADER_LENGTH, data.size)
    }

    private fun ByteArray.toUnsigned() = IntArray(size) { this[it].toInt() and 0xff }
    private fun IntArray.readUInt32(offset: Int): UInt {
        // Out-of-range reads give 0, which the callers treat as invalid or absent.
        if (offset + 4 > size) return 0u
        return this[offset].toUInt() or (this[offset + 1].toUInt() shl 8) or (this[offset + 2].toUInt() shl 16) or (this[offset + 3].toUInt() shl 24)
    }
    /**
     * Little-endian: 0x01020304 is written as 04 03 02 01.
     */
    private fun MutableList<Byte>.appendUInt32(value: UInt) = repeat(4) { index ->
        add((value shr (index * 8)).toByte())
    }
}
