package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

/**
 * Items with identical text share one id, which is never serialized.
 */
@Serializable
data class GeneratedActionItem(
    val text: String,
    val owner: String? = null,
    val due: String? = null,
    val priority: String? = null,
) {
    /** ID derived from the item's text. */
    val id: String get() = text
}
