/*
 * Reasons that FocusStore maps server rejection codes onto.
 */
package ai.ralvolia.appcore

enum class FocusRejection {
    AlreadyRunning,
    RevisionConflict,
    StateChanged,
    Unavailable,
}
