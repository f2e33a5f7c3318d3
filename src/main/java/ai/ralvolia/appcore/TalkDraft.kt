package ai.ralvolia.appcore

import ai.ralvolia.network.models.TodoPriority

import java.util.UUID

public data class TalkDraft(
    val id: UUID = UUID.randomUUID(),
    val kind: Kind,
    val title: String,
    val content: String = "",
    val date: String = "",
    val time: String = "",
    val priority: Int = 0,
) {

    public val todoPriority: TodoPriority get() = TodoPriority.clamping(priority)

    public enum class Kind(public val rawValue: String) {
        Todo("todo"),
        Schedule("schedule"),
        Spark("spark"),
        ;

        // Schedule maps to "schedule_create"; fromServerKind inverts this and yields null for any
        // unmatched string.
        public val serverKind: String get() = "${rawValue}_create"
        public companion object {
            public fun fromServerKind(serverKind: String): Kind? = entries.find { it.serverKind == serverKind }
        }
    }
}
