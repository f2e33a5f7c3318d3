/*
 * Declares the module-internal name of the calendar shared-preferences file.
 */
package ai.ralvolia.appcore.platform

internal const val CALENDAR_PREFERENCES_FILE: String = "ralvolia.calendar"
