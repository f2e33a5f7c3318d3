package ai.ralvolia.feature.talk

/**
 * Destination an added item goes to; mirrors the three TalkSort kinds.
 */
enum class TalkDestination { Todo, Schedule, Spark }
