/*
 * Holds a required time zone and mode, both plain strings, as kotlinx.serialization data.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FocusTimeZoneResponse(
    val timeZone: String,
    val mode: String,
)
