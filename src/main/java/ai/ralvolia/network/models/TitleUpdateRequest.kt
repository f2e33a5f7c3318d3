/*
 * Serializable request body carrying only a new title string.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class TitleUpdateRequest(val title: String)
