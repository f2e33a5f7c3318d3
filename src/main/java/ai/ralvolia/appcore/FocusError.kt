/*
 * A focus action fails either with a typed rejection reason or with free message text.
 */
package ai.ralvolia.appcore

sealed interface FocusError {
    data class Rejected(val reason: FocusRejection) : FocusError
    data class Failure(val message: String) : FocusError
}
