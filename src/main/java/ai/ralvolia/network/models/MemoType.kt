package ai.ralvolia.network.models

/** The kind of a memo. */
enum class MemoType {
    TODO,
}
