/*
 * Defines one top-level constant holding the string read_only for the schedule models.
 */
package ai.ralvolia.network.models

const val SCHEDULE_READ_ONLY_ERROR = "read_only"
