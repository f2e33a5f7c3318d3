package ai.ralvolia.appcore

/** Structured user-visible failure carrier; other errors fall back to their raw message. */
sealed interface DeviceTextError {
    /**
     * deviceText shows this instead of the throwable's raw message.
     */
    val text: DeviceText
}
