package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.endpoints.DeviceApi
import ai.ralvolia.network.models.DeviceReleaseMode
import ai.ralvolia.network.models.DeviceReleaseSnapshot
import ai.ralvolia.network.models.DeviceReleaseTask
import ai.ralvolia.network.models.DeviceReleaseTaskResponse
import ai.ralvolia.network.models.DeviceUpdateResponse
import ai.ralvolia.network.models.ManageSecretResponse
import ai.ralvolia.network.models.UserDeviceListResponse
import ai.ralvolia.network.models.UserDeviceSummary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the current owner's paired-device list and the release state of each
 * device. [activate] resets the store whenever the owner changes, and async
 * results that resolve after such a switch are discarded.
 */
class DeviceStore(
    private val api: ApiClient,
    private val errorText: ErrorText = ErrorText.Message,
) {

    private val _devices = MutableStateFlow<List<UserDeviceSummary>>(emptyList())
    val devices: StateFlow<List<UserDeviceSummary>> = _devices.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _releaseSnapshots = MutableStateFlow<Map<String, DeviceReleaseSnapshot>>(emptyMap())
    val releaseSnapshots: StateFlow<Map<String, DeviceReleaseSnapshot>> = _releaseSnapshots.asStateFlow()

    private val _releaseErrors = MutableStateFlow<Map<String, DeviceTextKey>>(emptyMap())
    val releaseErrors: StateFlow<Map<String, DeviceTextKey>> = _releaseErrors.asStateFlow()

    fun clearLastError() {
        _lastError.value = null
    }

    private var ownerId: String? = null

    /** Guards async results that resolve after an owner switch. */
    private var generation = 0L

    /**
     * Drop the previous owner's list when the authenticated account changes.
     * A failed or errored load for the NEW account must show empty, never the
     * old devices. Same-owner refreshes are untouched.
     */
    fun activate(userId: String?) {
        // Same owner: keep the list, errors and any loading state from a running refresh.
        if (ownerId == userId) return
        ownerId = userId
        // Bumping the generation makes every in-flight call started under the old owner drop its
        // result when it resumes.
        generation += 1
        _devices.value = emptyList()
        _releaseSnapshots.value = emptyMap()
        _releaseErrors.value = emptyMap()
        _lastError.value = null
        _isLoading.value = false
    }

    /** Pull the current owner's device inventory from the server. */
    suspend fun refresh() {
        val startGeneration = generation
        _isLoading.value = true
        try {
            val response = api.send(DeviceApi.list(), UserDeviceListResponse.serializer())
            // The owner changed while the request was in flight, so this list belongs to someone
            // else.
            if (startGeneration != generation) return
            _devices.value = response.devices
            _lastError.value = null
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of surfacing as a user-facing
            // error.
            throw e
        } catch (e: Exception) {
            if (startGeneration != generation) return
            _lastError.value = errorText.of(e)
        } finally {
            // A newer owner's refresh may own the loading flag now, and activate already cleared
            // it, so a stale call must not touch it.
            if (startGeneration == generation) _isLoading.value = false
        }
    }

    /** Persist a new display name, updating the local list on success. */
    suspend fun rename(device: UserDeviceSummary, name: String): Boolean {
        return try {
            api.send(DeviceApi.update(device.id, name), DeviceUpdateResponse.serializer())
            // Only the local copy is renamed; the list is not refetched.
            _devices.value = _devices.value.map {
                if (it.id == device.id) it.copy(name = name) else it
            }
            _lastError.value = null
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _lastError.value = errorText.of(e)
            false
        }
    }

    /** Begin an owner-confirmed offline release task. */
    suspend fun unbind(device: UserDeviceSummary) {
        beginRelease(device, DeviceReleaseMode.OFFLINE, confirmOffline = true)
    }

    /** Fetch the server-owned release preview and live task state for one device. */
    suspend fun refreshRelease(deviceId: String) {
        val startGeneration = generation
        try {
            val snapshot = api.send(DeviceApi.releasePreview(deviceId), DeviceReleaseSnapshot.serializer())
            if (startGeneration != generation) return
            _releaseSnapshots.value = _releaseSnapshots.value + (deviceId to snapshot)
            _releaseErrors.value = _releaseErrors.value - deviceId
            // A finished task in the preview also removes the device locally, matching
            // mergeRelease.
            if (snapshot.task?.isFinished == true) {
                _devices.value = _devices.value.filterNot { it.id == deviceId }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (startGeneration != generation) return
            // The error is keyed per device; any earlier snapshot for it stays in place.
            _releaseErrors.value = _releaseErrors.value + (deviceId to e.releaseError())
        }
    }

    /** Start only the mode the owner explicitly selected; there is no hidden fallback. */
    suspend fun beginRelease(
        device: UserDeviceSummary,
        mode: DeviceReleaseMode,
        confirmLoss: Boolean = false,
        confirmOffline: Boolean = false,
    ): Boolean {
        // Confirmation is enforced here before any network call, with the missing consent recorded
        // as this device's error.
        if (mode == DeviceReleaseMode.CLEAR && !confirmLoss) {
            _releaseErrors.value = _releaseErrors.value +
                (device.id to DeviceTextKey.RELEASE_CLEAR_CONFIRM)
            return false
        }
        if (mode == DeviceReleaseMode.OFFLINE && !confirmOffline) {
            _releaseErrors.value = _releaseErrors.value +
                (device.id to DeviceTextKey.RELEASE_OFFLINE_ACKNOWLEDGE_FIRST)
            return false
        }

        val startGeneration = generation
        return try {
            val response = api.send(
                DeviceApi.beginRelease(device.id, mode, confirmLoss, confirmOffline),
                DeviceReleaseTaskResponse.serializer(),
            )
            if (startGeneration != generation) return false
            mergeRelease(response.task)
            _releaseErrors.value = _releaseErrors.value - device.id
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (startGeneration != generation) return false
            // Only an offline request refused with 409 gets the preview-based message; every other
            // failure maps by status code.
            if (mode != DeviceReleaseMode.OFFLINE || (e as? ApiError)?.statusCode != 409) {
                _releaseErrors.value = _releaseErrors.value + (device.id to e.releaseError())
                return false
            }

            // An offline release refused with 409: refresh the server preview
            // and derive the message from its block reason.
            refreshRelease(device.id)
            // refreshRelease suspends and swallows its own errors, so the owner may have changed
            // meanwhile; on preview failure the lookup finds the old or no snapshot.
            if (startGeneration != generation) return false
            _releaseErrors.value = _releaseErrors.value + (
                device.id to offlineRefusal(_releaseSnapshots.value[device.id])
            )
            false
        }
    }

    /** Maps the preview's offline block reason to a message key. */
    private fun offlineRefusal(snapshot: DeviceReleaseSnapshot?): DeviceTextKey {
        return when (snapshot?.offlineBlockReason) {
            "device_online" -> DeviceTextKey.RELEASE_OFFLINE_NOW_ONLINE
            "task_in_progress" -> DeviceTextKey.RELEASE_OFFLINE_ALREADY_STARTED
            else -> DeviceTextKey.RELEASE_STATE_CHANGED
        }
    }

    /** Cancel or retry a release task when the task allows that action, then merge the result. */
    suspend fun changeRelease(task: DeviceReleaseTask, action: String): Boolean {
        // Proceeds only for "cancel" when canCancel or "retry" when canRetry; any other action
        // string returns false with no request.
        if ((action != "cancel" || !task.canCancel) && (action != "retry" || !task.canRetry)) return false
        val startGeneration = generation
        return try {
            val response = api.send(
                DeviceApi.releaseAction(task.deviceId, task.id, action),
                DeviceReleaseTaskResponse.serializer(),
            )
            if (startGeneration != generation) return false
            mergeRelease(response.task)
            _releaseErrors.value = _releaseErrors.value - task.deviceId
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (startGeneration != generation) return false
            _releaseErrors.value = _releaseErrors.value + (task.deviceId to e.releaseError())
            false
        }
    }

    private fun mergeRelease(task: DeviceReleaseTask) {
        val current = _releaseSnapshots.value[task.deviceId]
        _releaseSnapshots.value = _releaseSnapshots.value + (
            task.deviceId to (current?.replacingTask(task) ?: DeviceReleaseSnapshot(task, null, false))
        )
        // A finished task means the device is released, so it leaves the paired list.
        if (task.isFinished) {
            _devices.value = _devices.value.filterNot { it.id == task.deviceId }
        }
    }

    /**
     * Non-ApiError failures, such as transport errors, have no status and fall through to the
     * connection message.
     */
    private fun Exception.releaseError(): DeviceTextKey = when ((this as? ApiError)?.statusCode) {
        426 -> DeviceTextKey.RELEASE_UPDATE_REQUIRED
        409 -> DeviceTextKey.RELEASE_STATE_CHANGED
        403, 404 -> DeviceTextKey.RELEASE_OWNER_REQUIRED
        else -> DeviceTextKey.RELEASE_CONNECTION_ERROR
    }

    /** Fetch the device's current manage secret. `null` signals a failure. */
    suspend fun manageSecret(device: UserDeviceSummary): String? {
        return try {
            api.send(DeviceApi.manageSecret(device.id), ManageSecretResponse.serializer()).deviceToken
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every non-cancellation failure collapses to null and leaves lastError unchanged.
            null
        }
    }

}
