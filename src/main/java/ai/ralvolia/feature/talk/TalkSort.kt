package ai.ralvolia.feature.talk

internal enum class TalkSort {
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
