/*
 * Offers two selection modes for an export: Recordings or TimeRange.
 */
package ai.ralvolia.feature.recordings.list

enum class ExportSelectionMode {
    Recordings,
    TimeRange,
}
