package ai.ralvolia.bleprotocol

/** Success values emitted by the Wi-Fi management command flow. */
public sealed interface WifiManagementResult {
    /** A saved record was inserted or updated; [id] identifies it. */
    public data class Upserted(public val id: UInt) : WifiManagementResult

    /** The requested saved record was removed. */
    public data object Deleted : WifiManagementResult

    /** The automatic Wi-Fi preference was changed. */
    public data object AutoChanged : WifiManagementResult

    /** A snapshot of the saved Wi-Fi networks. */
    public data class Listed(public val snapshot: SavedWifiSnapshot) : WifiManagementResult

    /** The request was accepted and connecting has begun. */
    public data object Connecting : WifiManagementResult
}
