package ai.ralvolia.ble.android

import java.util.Locale
import java.util.UUID

/** Log formatting for the BLE link. */
internal object BleLog {
    /** The first 32 bits of [uuid] in hex (FE590004 for the status characteristic), or "-" for none. */
    fun short(uuid: UUID?): String = uuid?.toString()?.substring(0, 8)?.uppercase(Locale.ROOT) ?: "-"
}
