package ai.ralvolia.feature.talk

/** The transient errors the history list can show, carried as a typed enum rather than a
 * pre-formatted string. */
enum class AskHistoryError { LoadFailed, DeleteFailed }
