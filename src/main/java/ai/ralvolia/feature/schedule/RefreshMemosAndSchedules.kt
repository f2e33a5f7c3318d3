package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.AppEnvironment
import androidx.compose.runtime.MutableState

/** Refreshes memo and schedule data, then clears the update error flag. */
suspend fun refreshMemosAndSchedules(
    environment: AppEnvironment,
    showsUpdateError: MutableState<Boolean>,
) {
    environment.memoStore.refresh()
    environment.productivityStore.refreshSchedules()
    // Reached only when both refreshes return without throwing; any failure leaves the flag
    // unchanged.
    showsUpdateError.value = false
}
