package ai.ralvolia.feature.profile

/** An account security action's failure: devices still bound on deletion, or a plain message. */
sealed interface AccountSecurityError {
    data object DevicesStillBound : AccountSecurityError

    data class Message(val text: String) : AccountSecurityError
}
