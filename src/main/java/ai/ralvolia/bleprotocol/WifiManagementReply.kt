/*
 * Decoded reply; when ready is false, result is null.
 */
package ai.ralvolia.bleprotocol

data class WifiManagementReply(
    val ready: Boolean,
    val currentId: UInt?,
    val result: WifiManagementResult?
)
