/*
 * Sort categories for talk items, chosen from a context string.
 */
package ai.ralvolia.feature.talk

enum class TalkSort {
    Todo,
    Schedule,
    Spark,
    ;

    companion object {
        fun fromContext(context: String): TalkSort = when (context) {
            "schedule" -> Schedule
            "ideas" -> Spark
            else -> Todo
        }
    }
}
