package ai.ralvolia.network.models

/** A todo's priority; [rawValue] is the integer stored in `MemoItem.priority`. */
enum class TodoPriority(val rawValue: Int) {
    NONE(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3),
    ;

    companion object {
        /** Order of the priority menu and of the todo sections, highest first. */
        val menuOrder: List<TodoPriority> = listOf(HIGH, MEDIUM, LOW, NONE)

        /** The priority for [rawValue], clamped into the known range. */
        fun clamping(rawValue: Int): TodoPriority =
            entries[rawValue.coerceIn(NONE.rawValue, HIGH.rawValue)]
    }
}
