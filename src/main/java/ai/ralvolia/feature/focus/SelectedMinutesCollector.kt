/*
 * Saves each emitted minute count to focus preferences under a key built from the current user id;
 * values emitted while no user is set are not saved.
 */
package ai.ralvolia.feature.focus

import ai.ralvolia.appcore.FocusPreferenceKeys
import ai.ralvolia.appcore.platform.SharedPreferencesFocusPreferences

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class SelectedMinutesCollector(
    private val currentUserId: State<String?>,
    private val preferences: SharedPreferencesFocusPreferences,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The id is read on every emission, so after a user switch the new user's key is written.
        currentUserId.value?.let { preferences.setInt(FocusPreferenceKeys.selectedMinutes(it), value) }
    }
}
