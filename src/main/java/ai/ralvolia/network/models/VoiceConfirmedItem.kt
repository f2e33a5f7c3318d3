/*
 * Serializable confirmed entry; date and time default to null when absent.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class VoiceConfirmedItem(
    val kind: String,
    val id: String,
    val title: String,
    val date: String? = null,
    val time: String? = null,
)
