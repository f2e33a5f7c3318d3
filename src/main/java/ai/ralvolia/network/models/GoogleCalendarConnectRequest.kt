/*
 * Module-internal serializable request body carrying a single required platform string.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleCalendarConnectRequest(
    val platform: String,
)
