package ai.ralvolia.feature.focus

/**
 * User intents the Focus screen forwards through these callbacks.
 */
data class FocusActions(
    /** Select a preset length in minutes. */
    val onSelectMinutes: (Int) -> Unit = {},
    /** Pause (true) or resume (false) the running session. */
    val onSetPaused: (Boolean) -> Unit = {},
    /** Begin the session. */
    val onStart: () -> Unit = {},
    /** End the running session before it completes. */
    val onEndEarly: () -> Unit = {},
    /** Acknowledge the completion. */
    val onDismissCompletion: () -> Unit = {},
)
