/*
 * Only Store carries a FocusError; the four other alerts are fixed objects for a failed start,
 * update, end or completion.
 */
package ai.ralvolia.feature.focus

import ai.ralvolia.appcore.FocusError

/**
 * Alerts the Focus screen surfaces.
 */
sealed interface FocusAlert {
    data object CouldNotStart : FocusAlert

    data class Store(val error: FocusError) : FocusAlert

    data object CouldNotUpdate : FocusAlert

    data object CouldNotEnd : FocusAlert

    data object CouldNotComplete : FocusAlert
}
