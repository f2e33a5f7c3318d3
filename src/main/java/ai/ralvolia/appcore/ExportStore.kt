/*
 * Keeps one account's export tasks and request-progress flags in StateFlows, filled from ApiClient
 * calls. activate must come first: with no active user, the operations return null, false or a
 * failure, or throw. Each suspend method records the active user before its first network call and
 * checks it again after every suspension. If the account changed, the result is dropped, and flags
 * are not reset here because deactivate already cleared them. Each non-terminal task gets at most
 * one polling job in pollJobs, which reloads it until it reaches a terminal status. Downloaded
 * archives are temporary files in directory, tracked until removeDownloadedFile or deactivate
 * deletes them.
 */
package ai.ralvolia.appcore

import ai.ralvolia.network.ApiClient
import ai.ralvolia.network.ApiError
import ai.ralvolia.network.endpoints.ExportApi
import ai.ralvolia.network.models.ExportCreateRequest
import ai.ralvolia.network.models.ExportDownloadTicketResponse
import ai.ralvolia.network.models.ExportListResponse
import ai.ralvolia.network.models.ExportTaskSnapshot
import ai.ralvolia.network.models.ExportTaskStatus

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Owner-scoped asynchronous export lifecycle with polling of non-terminal tasks. */
class ExportStore(
    private val api: ApiClient,
    private val directory: File,
    private val scope: CoroutineScope,
    private val pollInterval: Duration = 2.seconds,
    private val errorText: ErrorText = ErrorText.Message,
) {
    /**
     * Null means no account is active. Every asynchronous method compares this value before and
     * after its network calls.
     */
    private val _activeUserId = MutableStateFlow<String?>(null)
    val activeUserId = _activeUserId.asStateFlow()
    private val _tasks = MutableStateFlow<List<ExportTaskSnapshot>>(emptyList())
    val tasks = _tasks.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()
    private val _creating = MutableStateFlow(false)
    val creating = _creating.asStateFlow()
    /**
     * These hold the ids that have a cancel or download request in flight, so a second request for
     * the same id is refused.
     */
    private val _cancellingTaskIds = MutableStateFlow<Set<String>>(emptySet())
    val cancellingTaskIds = _cancellingTaskIds.asStateFlow()
    private val _downloadingTaskIds = MutableStateFlow<Set<String>>(emptySet())
    val downloadingTaskIds = _downloadingTaskIds.asStateFlow()
    private val _lastError = MutableStateFlow<RecordingMessage?>(null)
    val lastError = _lastError.asStateFlow()

    /**
     * Maps a task id to its single running poll job. startPolling refuses to add a second job
     * while an entry exists.
     */
    private val pollJobs = mutableMapOf<String, Job>()
    private val downloadedFiles = mutableSetOf<File>() // temporary archives returned by download, removed on deactivate
    private val activeUser: String? get() = _activeUserId.value

    fun clearLastError() { _lastError.value = null }

    /**
     * An empty id behaves like deactivate. Switching to a different user tears down the previous
     * user's state first. Re-activating the same user keeps its tasks and polling and only clears
     * the error.
     */
    fun activate(userId: String) {
        if (userId.isEmpty()) return deactivate()
        if (activeUser != userId) deactivate()
        _activeUserId.value = userId
        _lastError.value = null
    }

    fun deactivate() {
        // Polling stops before the state reset so no poll job writes old tasks into the cleared
        // list. Tracked files are removed one by one, then the whole directory is purged.
        stopPolling()
        downloadedFiles.forEach { api.removeTemporaryExportFile(it, directory) }
        downloadedFiles.clear()
        api.purgeTemporaryExportFiles(directory)
        _activeUserId.value = null
        _tasks.value = emptyList()
        _isLoading.value = false
        _creating.value = false
        _cancellingTaskIds.value = emptySet()
        _downloadingTaskIds.value = emptySet()
        _lastError.value = null
    }

    fun task(id: String): ExportTaskSnapshot? = _tasks.value.firstOrNull { it.id == id }

    /**
     * Replaces the whole list with the server's list, then polls each non-terminal task; ids that
     * are already being polled are skipped by startPolling. Cancellation is rethrown so that a
     * cancelled scope is not reported as an error.
     */
    suspend fun refresh() {
        val user = activeUser ?: return
        _isLoading.value = true
        try {
            val response = api.send(ExportApi.list(), ExportListResponse.serializer())
            if (activeUser != user) return
            _tasks.value = response.exports
            _lastError.value = null
            response.exports.filterNot { it.status.isTerminal }.forEach { startPolling(it.id, user) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            if (activeUser == user) _lastError.value = RecordingMessage.from(failure, errorText)
        } finally { if (activeUser == user) _isLoading.value = false }
    }

    suspend fun create(recordingIds: List<String>, includeTranscripts: Boolean = true): ExportCreationResult {
        // Empty ids are dropped before the size check. For example, 101 ids with one empty leave
        // 100, which passes; a list of only empty ids fails with INVALID_SELECTION.
        val ids = recordingIds.filter { it.isNotEmpty() }
        if (ids.isEmpty() || ids.size > MAX_RECORDINGS) return failed(ExportStoreError.INVALID_SELECTION)
        return create(ExportCreateRequest(recordingIds = ids, includeTranscripts = includeTranscripts, format = FORMAT))
    }

    suspend fun create(from: String, to: String, includeTranscripts: Boolean = true): ExportCreationResult {
        // Only emptiness is checked here; the from and to values are passed to the server
        // unparsed.
        if (from.isEmpty() || to.isEmpty()) return failed(ExportStoreError.INVALID_SELECTION)
        return create(ExportCreateRequest(from = from, to = to, includeTranscripts = includeTranscripts, format = FORMAT))
    }

    private suspend fun create(body: ExportCreateRequest): ExportCreationResult {
        val user = activeUser ?: return failed(ExportStoreError.INACTIVE_ACCOUNT)
        // Only one create request runs at a time. A concurrent call gets a Failed built from an
        // HTTP 409 error and leaves lastError unchanged.
        if (_creating.value) {
            return ExportCreationResult.Failed(RecordingMessage.from(ApiError.Http(409, null), errorText))
        }
        _creating.value = true
        try {
            val task = api.send(ExportApi.create(body), ExportTaskSnapshot.serializer())
            if (activeUser != user) return failed(ExportStoreError.ACCOUNT_CHANGED)
            upsert(task)
            _lastError.value = null
            if (!task.status.isTerminal) startPolling(task.id, user)
            return ExportCreationResult.Created(task)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: ApiError.Server) {
            // An account change takes precedence. The recent_auth_required code is returned as its
            // own result and is not recorded in lastError.
            return when {
                activeUser != user -> failed(ExportStoreError.ACCOUNT_CHANGED)
                failure.code == "recent_auth_required" -> ExportCreationResult.RecentAuthenticationRequired
                else -> reportFailure(failure)
            }
        } catch (failure: Exception) {
            return if (activeUser != user) failed(ExportStoreError.ACCOUNT_CHANGED) else reportFailure(failure)
        } finally { if (activeUser == user) _creating.value = false }
    }

    /**
     * Records the failure as lastError and returns the same message. It is only called while the
     * original user is still active.
     */
    private fun reportFailure(error: Exception): ExportCreationResult {
        val message = RecordingMessage.from(error, errorText)
        _lastError.value = message
        return ExportCreationResult.Failed(message)
    }

    suspend fun load(id: String): ExportTaskSnapshot? = load(id, startsPolling = true)

    /**
     * The poll loop passes false because it is already the poller for this id. On failure the
     * error is recorded and null is returned, which is not terminal, so polling continues after a
     * failed request.
     */
    private suspend fun load(id: String, startsPolling: Boolean): ExportTaskSnapshot? {
        val user = activeUser ?: return null
        return try {
            val task = api.send(ExportApi.detail(id), ExportTaskSnapshot.serializer())
            if (activeUser != user) return null
            upsert(task)
            _lastError.value = null
            if (startsPolling && !task.status.isTerminal) startPolling(task.id, user)
            task
        } catch (failure: CancellationException) { throw failure }
        catch (failure: Exception) {
            if (activeUser != user) return null
            _lastError.value = RecordingMessage.from(failure, errorText)
            null
        }
    }

    suspend fun cancel(id: String): Boolean {
        val user = activeUser ?: return false
        if (id in _cancellingTaskIds.value) return false
        _cancellingTaskIds.value = _cancellingTaskIds.value + id
        // Polling stops before the request so no poll result lands while the cancel is in flight.
        // On failure it resumes if the task is still non-terminal.
        stopPolling(id)
        try {
            api.send(ExportApi.cancel(id))
            if (activeUser != user) return false
            // The server response is not read; the local snapshot is marked CANCELLED, and upsert
            // then stops any polling for it.
            task(id)?.let { upsert(it.copy(status = ExportTaskStatus.CANCELLED)) }
            _lastError.value = null
            return true
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            if (activeUser != user) return false
            _lastError.value = RecordingMessage.from(failure, errorText)
            task(id)?.takeIf { !it.status.isTerminal }?.let { startPolling(id, user) }
            return false
        } finally { if (activeUser == user) _cancellingTaskIds.value = _cancellingTaskIds.value - id }
    }

    suspend fun download(id: String): File {
        val user = activeUser ?: throw ExportStoreException(ExportStoreError.INACTIVE_ACCOUNT)
        val task = task(id)
        // The task must be known locally with a downloadable status and no download already
        // running, otherwise TASK_NOT_DOWNLOADABLE is thrown.
        if (task?.status?.canDownload != true || id in _downloadingTaskIds.value) {
            throw ExportStoreException(ExportStoreError.TASK_NOT_DOWNLOADABLE)
        }
        _downloadingTaskIds.value = _downloadingTaskIds.value + id
        try {
            val ticket = api.send(ExportApi.downloadTicket(id), ExportDownloadTicketResponse.serializer())
            if (activeUser != user) throw ExportStoreException(ExportStoreError.ACCOUNT_CHANGED)
            directory.mkdirs()
            val temporaryFile = api.newExportDownloadFile(directory)
            val file = api.downloadExport(id, ticket.token, temporaryFile)
            // If the account changed during the transfer, the file is deleted so another user's
            // session never receives it.
            if (activeUser != user) {
                api.removeTemporaryExportFile(file, directory)
                throw ExportStoreException(ExportStoreError.ACCOUNT_CHANGED)
            }
            // Tracked so that deactivate can delete it if the caller never calls
            // removeDownloadedFile.
            downloadedFiles.add(file)
            _lastError.value = null
            return file
        } catch (failure: CancellationException) { throw failure }
        catch (failure: Exception) {
            if (activeUser != user) throw ExportStoreException(ExportStoreError.ACCOUNT_CHANGED)
            _lastError.value = RecordingMessage.from(failure, errorText)
            // Errors other than an account change are recorded and then rethrown unchanged to the
            // caller.
            throw failure
        } finally {
            if (activeUser == user) _downloadingTaskIds.value = _downloadingTaskIds.value - id
        }
    }

    /** Removes a temporary archive returned by [download]. */
    fun removeDownloadedFile(file: File) { downloadedFiles.remove(file); api.removeTemporaryExportFile(file, directory) }

    fun stopPolling() { pollJobs.values.forEach { it.cancel() }; pollJobs.clear() }
    fun stopPolling(id: String) { pollJobs.remove(id)?.cancel() }

    /**
     * The job starts LAZY so it is stored in pollJobs before its body runs. The first load waits
     * one interval because the caller has just fetched the snapshot: with 2 seconds, polls run at
     * 2, 4, 6 seconds and so on, until the task is terminal or the user changes.
     */
    private fun startPolling(id: String, ownerId: String) {
        if (activeUser != ownerId || pollJobs[id] != null) return
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                if (!isActive || activeUser != ownerId) return@launch
                delay(pollInterval)
                while (isActive && activeUser == ownerId) {
                    val task = load(id, startsPolling = false)
                    if (task?.status?.isTerminal == true || !isActive || activeUser != ownerId) break
                    delay(pollInterval)
                }
            } finally {
                // Identity check: after stopPolling(id) and a restart, the newer job for the same
                // id owns the entry, and the finishing old job must not remove it.
                if (pollJobs[id] === coroutineContext[Job]) pollJobs.remove(id)
            }
        }
        pollJobs[id] = job
        job.start()
    }

    /**
     * Replaces an existing snapshot in place, keeping list order; unknown tasks go to the front. A
     * terminal status stops polling, which from inside a poll loop cancels that loop's own job.
     */
    private fun upsert(task: ExportTaskSnapshot) {
        val snapshots = _tasks.value
        val index = snapshots.indexOfFirst { it.id == task.id }
        _tasks.value = if (index >= 0) {
            snapshots.toMutableList().also { it[index] = task }
        } else {
            listOf(task) + snapshots
        }
        if (task.status.isTerminal) stopPolling(task.id)
    }

    /**
     * Wraps a store error as a message key without touching lastError.
     */
    private fun failed(error: ExportStoreError) =
        ExportCreationResult.Failed(RecordingMessage.Key(error.messageKey))

    /**
     * FORMAT is sent with every create request, and MAX_RECORDINGS caps the number of non-empty
     * recording ids.
     */
    private companion object {
        const val FORMAT = "opus"
        const val MAX_RECORDINGS = 100
    }
}
