/*
 * Serializable reminder setting, off by default; hour is always required, minute defaults to 0.
 */
package ai.ralvolia.appcore

import kotlinx.serialization.Serializable

@Serializable
data class DailyReminderPreference(val enabled: Boolean = false, val hour: Int, val minute: Int = 0)
