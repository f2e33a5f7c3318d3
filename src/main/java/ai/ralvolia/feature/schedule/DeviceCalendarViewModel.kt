/*
 * Builds a device-calendar store from a calendar-provider reader and a shared-preferences calendar
 * selection, then keeps it activated as sign-in state and the time-zone preference change. Auth
 * phase, user and zone preference are combined into an owner-id/zone pair, and only changes to
 * that pair reach the store. collectLatest cancels an activation still running when a newer pair
 * arrives.
 */
package ai.ralvolia.feature.schedule

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AuthSession
import ai.ralvolia.appcore.accountZone
import ai.ralvolia.appcore.platform.CalendarContractReader
import ai.ralvolia.appcore.platform.SharedPreferencesCalendarSelection

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Holds the on-device-calendar store and keeps it activated for the current
 * account and its effective zone.
 */
internal class DeviceCalendarViewModel(context: Context, environment: AppEnvironment) : ViewModel() {

    val store = DeviceCalendarStore(
        reader = CalendarContractReader(context),
        preferences = SharedPreferencesCalendarSelection.create(context),
    )

    init {
        viewModelScope.launch {
            // The owner id is null unless the phase is Authenticated and a user is present, so
            // signing out emits (null, zone) and the store is activated with no owner.
            combine(
                environment.auth.phase,
                environment.auth.user,
                environment.focusStore.timeZonePreference,
            ) { phase, user, prefs ->
                (if (phase == AuthSession.Phase.Authenticated && user != null) user.id else null) to
                    accountZone(prefs)
            }
                .distinctUntilChanged()
                .collectLatest { (userId, zone) ->
                    store.activate(ownerId = userId, zone = zone)
                }
        }
    }
}
