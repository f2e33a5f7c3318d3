/*
 * Holds delete-confirmation flags; defaults mean online, not deleting, not failed.
 */
package ai.ralvolia.feature.recordings.list

data class DeleteConfirmationState(
    val isOnline: Boolean = true,
    val isDeleting: Boolean = false,
    val failed: Boolean = false,
)
