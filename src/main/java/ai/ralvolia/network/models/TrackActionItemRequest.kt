package ai.ralvolia.network.models

import java.security.MessageDigest
import kotlinx.serialization.Serializable

/**
 * Asks the server to track one generated action item as a todo. The key is [stableKey] of the
 * item's text, the same key the server writes into `trackedActionItems` and `actionItemKey`.
 */
@Serializable
data class TrackActionItemRequest(
    val stableKey: String,
) {
    companion object {
        /** Lowercase hex SHA-256 of the item's UTF-8 text, so items with the same text share one key. */
        fun stableKey(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
