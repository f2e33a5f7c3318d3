package ai.ralvolia.appcore

import ai.ralvolia.bleprotocol.SavedWifiProfile
import ai.ralvolia.bleprotocol.SavedWifiSnapshot
import ai.ralvolia.bleprotocol.WifiManagementResult

import java.util.concurrent.CancellationException

/** Shared post-join saved-list reconciliation. */
object DeviceWifiAddedList {
    /**
     * Placeholder id for a joined network that the device hasn't listed yet.
     */
    const val UNREAD_ID: UInt = 0u

    suspend fun refreshed(
        current: SavedWifiSnapshot,
        joined: String,
        read: suspend () -> WifiManagementResult,
    ): SavedWifiSnapshot {
        // A thrown read or a non-Listed result falls back to assumed, so the caller always gets a
        // snapshot.
        val result = try {
            read()
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation isn't swallowed as a read failure.
            throw error
        } catch (error: Exception) {
            null
        }
        return if (result is WifiManagementResult.Listed) result.snapshot else assumed(current, joined)
    }

    /** Marks the joined network active, appending it with [UNREAD_ID] when the list doesn't have it yet. */
    fun assumed(current: SavedWifiSnapshot, joined: String): SavedWifiSnapshot {
        // Matched by SSID, and the first match wins. Only currentId changes; the profiles are
        // passed through as they are.
        current.profiles.firstOrNull { it.ssid == joined }?.let { joinedProfile ->
            return SavedWifiSnapshot(profiles = current.profiles, currentId = joinedProfile.id)
        }

        // currentId, not autoConnect, marks this appended entry as the current network.
        val joinedProfile = SavedWifiProfile(id = UNREAD_ID, ssid = joined, autoConnect = false)
        return SavedWifiSnapshot(profiles = current.profiles + joinedProfile, currentId = UNREAD_ID)
    }
}
