package ai.ralvolia.feature.todo

/**
 * A capture is in exactly one phase; the tab state starts in Idle.
 */
enum class TodoVoicePhase {
    Idle,
    Starting,
    Recording,
    Processing,
}
