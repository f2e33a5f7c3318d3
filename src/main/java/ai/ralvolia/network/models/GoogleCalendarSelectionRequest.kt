/*
 * Serializable payload holding a list of selected strings; the list has no default, so it must be
 * supplied.
 */
package ai.ralvolia.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleCalendarSelectionRequest(
  val selected: List<String>,
)
