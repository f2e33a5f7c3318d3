package ai.ralvolia.feature.focus

/**
 * secondsRemaining defaults from selectedMinutes: 30 gives 1800, and selectedMinutes = 25 alone
 * gives 1500.
 */
data class FocusUiState(
    val selectedMinutes: Int = FocusTabModel.DEFAULT_MINUTES,
    val secondsRemaining: Int = selectedMinutes * 60,
    val isRunning: Boolean = false,
    val isPaused: Boolean = false,
    val completionVisible: Boolean = false,
    val isEndingEarly: Boolean = false,
    val todayMinutes: Int = 0,
    val reward: FocusReward? = null,
    val linkedTodoTitle: String? = null,
    // True while a focus action is still pending.
    val isActionPending: Boolean = false,
)
