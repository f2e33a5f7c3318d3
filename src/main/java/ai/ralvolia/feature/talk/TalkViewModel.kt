/*
 * Drives a talk screen that turns speech or typed text into draft items and saves them for the
 * signed-in account. It also lets the user browse and edit stored items ("finding") and read the
 * ask history. A recorded clip flows from recorder.finishedClip into process, then
 * talk.previewVoice, then apply, which fills the drafts, reply or answer in _state; done then
 * sends the drafts through saveDrafts to talk.confirm, or to saveLocally as a fallback. requestId
 * links a confirm to the preview that produced the drafts, and retryClip keeps a clip whose
 * preview failed so done can send it again. Async results are compared with the owner captured at
 * launch and are dropped after an account switch.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.appcore.AskService
import ai.ralvolia.appcore.IdeaStore
import ai.ralvolia.appcore.MemoStore
import ai.ralvolia.appcore.TalkConfirmItems
import ai.ralvolia.appcore.TalkDraft
import ai.ralvolia.appcore.TalkDrafts
import ai.ralvolia.appcore.TalkPreview
import ai.ralvolia.appcore.TalkService
import ai.ralvolia.audio.VoiceClip
import ai.ralvolia.audio.VoiceClipRecorder
import ai.ralvolia.audio.VoiceClipRecorderException
import ai.ralvolia.audio.VoiceClipRecorderState
import ai.ralvolia.network.models.AskAnswer
import ai.ralvolia.network.models.MemoItem
import ai.ralvolia.network.models.ScheduleItem
import ai.ralvolia.network.models.VoiceConfirmItem
import ai.ralvolia.network.models.VoiceIdea
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.DateTimeException
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class TalkViewModel(
    internal val environment: AppEnvironment,
    initialSort: TalkSort,
    context: Context,
) : ViewModel() {
    /**
     * Lets onAppear start listening only the first time; onHidden never clears it, so showing the
     * screen again does not restart recording.
     */
    private var appeared = false
    /**
     * Clip whose preview failed, kept so done can send it again; cleanup and selectSort delete its
     * file.
     */
    internal var retryClip: VoiceClip? = null
    /**
     * Set by apply from the last server preview; when non-null, saveDrafts confirms against it,
     * otherwise drafts go straight to the local stores.
     */
    private var requestId: String? = null
    /**
     * Recordings are written under a subdirectory of the cache dir, and the recorder runs in
     * viewModelScope, so it ends with this ViewModel.
     */
    internal val recorder: VoiceClipRecorder =
        VoiceClipRecorder(
            context = context.applicationContext,
            outputDirectory = File(context.cacheDir, VOICE_DIRECTORY),
            scope = viewModelScope,
        )
    val recorderState: StateFlow<VoiceClipRecorderState> = recorder.state
    internal val _state = MutableStateFlow(TalkUiState(sort = initialSort))
    val state: StateFlow<TalkUiState> = _state.asStateFlow()
    private val _permissionRequest = MutableStateFlow(false)
    val permissionRequest: StateFlow<Boolean> = _permissionRequest.asStateFlow()
    /**
     * A counter rather than a flag: StateFlow drops equal values, so each request to focus the
     * text field must emit a new number.
     */
    private val _focusTyping = MutableStateFlow(0)
    val focusTyping: StateFlow<Int> = _focusTyping.asStateFlow()
    /**
     * Holds the place to go after a successful save until consumeSaved or an account change clears
     * it.
     */
    internal val _saved = MutableStateFlow<TalkDestination?>(null)
    val saved: StateFlow<TalkDestination?> = _saved.asStateFlow()
    internal val talk = TalkService(environment.api)
    internal val ask = AskService(environment.api)
    private val _historyOpen = MutableStateFlow(false)
    val historyOpen: StateFlow<Boolean> = _historyOpen.asStateFlow()
    private val _historyDetailId = MutableStateFlow<String?>(null)
    val historyDetailId: StateFlow<String?> = _historyDetailId.asStateFlow()
    internal val _history = MutableStateFlow(AskHistoryUiState())
    val history: StateFlow<AskHistoryUiState> = _history.asStateFlow()

    init {
        viewModelScope.launch {
            recorder.finishedClip
                .filterNotNull()
                .collect { clip -> process(clip) }
        }
        viewModelScope.launch {
            // drop(1) skips the id present when collection starts, and distinctUntilChanged
            // ignores repeats, so only a real account change, sign-out included, resets the
            // screen.
            environment.auth.user.map { user -> user?.id }.distinctUntilChanged().drop(1).collect {
                cleanup()
                _saved.value = null
                // A save still running for the previous account returns without touching the state,
                // so it cannot leave processing set for the next one.
                _state.update { it.copy(processing = false) }
            }
        }
    }

    private val isOnline: Boolean get() = environment.connectivity.isOnline.value

    // Falls back to the device zone when the stored preference is empty or not a valid zone id.
    private val accountTimeZone: String
        get() {
            val timeZone = environment.focusStore.timeZonePreference.value?.timeZone ?: ""
            return try {
                (if (timeZone.isEmpty()) ZoneId.systemDefault() else ZoneId.of(timeZone)).id
            } catch (_: DateTimeException) {
                ZoneId.systemDefault().id
            }
        }

    /**
     * Captured before async work and compared afterwards, so results for one account never land in
     * another account's state.
     */
    internal val owner: String? get() = environment.auth.user.value?.id

    fun onAppear() {
        if (appeared) return
        appeared = true
        startListening()
    }

    fun onHidden() = recorder.cancel()

    fun cleanup() {
        recorder.cancel()
        retryClip?.file?.delete()
        retryClip = null
    }

    fun consumeSaved() { _saved.value = null }
    override fun onCleared() = cleanup()

    fun startListening() {
        // Listening needs a signed-in user, no finding mode and a connection; if any is missing,
        // the call does nothing.
        if (!environment.auth.isAuthenticated || _state.value.finding || !isOnline) return
        if (!recorder.hasPermission()) {
            _permissionRequest.value = true
            return
        }
        beginRecording()
    }

    /**
     * Permission is denied: switch to typing and pass the blocked flag on to the UI. Permission is
     * granted: check the same preconditions as startListening again, since they may have changed
     * while the dialog was open.
     */
    fun onPermissionResult(granted: Boolean, blocked: Boolean) {
        _permissionRequest.value = false
        if (!granted) {
            _state.update {
                it.copy(
                    isTyping = true,
                    error = TalkError.MicrophoneOff,
                    microphoneBlocked = blocked,
                )
            }
            return
        }
        if (!environment.auth.isAuthenticated || _state.value.finding || !isOnline) return
        beginRecording()
    }

    /**
     * microphoneBlocked is cleared only after a successful start; cancellation is rethrown so
     * coroutine cancellation is not turned into an error shown to the user.
     */
    private fun beginRecording() {
        try {
            recorder.start()
            _state.update { it.copy(microphoneBlocked = false) }
        } catch (_: VoiceClipRecorderException.PermissionDenied) {
            _state.update { it.copy(isTyping = true, error = TalkError.MicrophoneOff) }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            _state.update { it.copy(isTyping = true, error = TalkError.VoiceStartFailed) }
        }
    }

    /**
     * Picks one action in priority order: save existing drafts, preview trimmed typed text (blank
     * text is ignored), stop a running recording (its clip then arrives through finishedClip),
     * resend the retry clip, or start listening.
     */
    fun done() {
        val current = _state.value
        if (current.drafts.isNotEmpty()) {
            saveDrafts()
            return
        }
        if (current.isTyping) {
            val text = current.typedText.trim()
            if (text.isEmpty()) return
            previewTyped(text)
            return
        }
        if (recorder.state.value.isRecording) {
            recorder.stop()
            return
        }
        retryClip?.let { clip ->
            process(clip)
            return
        }
        startListening()
    }

    /**
     * Leaving typing restarts the microphone; entering it cancels recording and asks the text
     * field to take focus.
     */
    fun toggleTyping() {
        if (_state.value.isTyping) {
            _state.update { it.copy(isTyping = false) }
            startListening()
        } else {
            recorder.cancel()
            _state.update { it.copy(isTyping = true) }
            _focusTyping.update { it + 1 }
        }
    }

    /**
     * Clears the conversation without starting the microphone, then cancels any recording and
     * moves focus to typing.
     */
    fun typeInstead() {
        resetConversation(listen = false)
        recorder.cancel()
        _state.update { it.copy(isTyping = true) }
        _focusTyping.update { it + 1 }
    }

    fun setTypedText(text: String) {
        _state.update { it.copy(typedText = text) }
    }

    /**
     * Sort, search text, editing, finding and processing are kept; only the conversation fields
     * are cleared.
     */
    fun resetConversation(listen: Boolean = true) {
        requestId = null
        _state.update {
            it.copy(
                isTyping = false,
                typedText = "",
                transcript = null,
                drafts = emptyList(),
                reply = null,
                answer = null,
                error = null,
            )
        }
        if (listen) startListening()
    }

    /**
     * Replaces the draft with the same id; an unknown id leaves the list unchanged.
     */
    fun updateDraft(draft: TalkDraft) {
        _state.update { current ->
            current.copy(
                drafts = current.drafts.map { item -> if (item.id == draft.id) draft else item },
            )
        }
    }

    /**
     * Choosing the current sort does nothing. Any other sort discards the recording, retry clip,
     * preview link and open edit, then listens again unless typing or finding.
     */
    fun selectSort(sort: TalkSort) {
        if (sort != _state.value.sort) {
            recorder.cancel()
            retryClip?.file?.delete()
            retryClip = null
            requestId = null
            _state.update {
                it.copy(sort = sort, transcript = null, drafts = emptyList(), reply = null, answer = null, error = null, editing = null)
            }
            if (!_state.value.isTyping && !_state.value.finding) startListening()
        }
    }

    /**
     * Ignored with no signed-in user or while another request is processing. The zone is read
     * before launch so the request uses the preference in effect when it started.
     */
    internal fun process(clip: VoiceClip) {
        val currentUser = owner ?: return
        if (_state.value.processing) return
        _state.update { it.copy(processing = true, error = null) }
        val zone = accountTimeZone
        viewModelScope.launch {
            try {
                val preview = withContext(Dispatchers.IO) {
                    talk.previewVoice(file = clip.file, timeZone = zone)
                }
                // NonCancellable lets the file deletion finish even if the scope is cancelled once
                // the preview has returned.
                withContext(NonCancellable + Dispatchers.IO) { clip.file.delete() }
                if (retryClip?.file == clip.file) retryClip = null
                _state.update { it.copy(processing = false) }
                // processing is cleared before the owner check, so a result for a previous account
                // still releases the busy flag.
                if (owner != currentUser) return@launch
                apply(preview)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                _state.update { it.copy(processing = false) }
                // On failure the clip is kept for done to retry only for the same account;
                // otherwise its file is deleted.
                if (owner == currentUser) retryClip = clip else clip.file.delete()
                if (owner == currentUser) _state.update { it.copy(error = TalkError.VoiceFailed) }
            }
        }
    }

    /**
     * The transcript is set before any network work so the typed text appears at once; offline
     * input becomes a local draft without calling the server.
     */
    private fun previewTyped(text: String) {
        val currentUser = owner ?: return
        if (_state.value.processing) return
        _state.update { it.copy(transcript = text) }
        if (!isOnline) { useLocalDraft(text); return }
        _state.update { it.copy(processing = true, error = null) }
        val zone = accountTimeZone
        viewModelScope.launch {
            val preview = try {
                talk.previewText(text = text, timeZone = zone)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                null
            }
            _state.update { it.copy(processing = false) }
            // A changed transcript means the conversation was reset or other text was sent
            // meanwhile, so this older response is dropped.
            if (owner != currentUser || _state.value.transcript != text) return@launch
            // A failed preview falls back to a local draft of the same text, so typed input is
            // never lost.
            if (preview != null) apply(preview) else useLocalDraft(text)
        }
    }

    /**
     * Builds one draft whose kind follows the current sort and whose title and content are both
     * the text; requestId is cleared so saving skips confirm.
     */
    private fun useLocalDraft(text: String) {
        requestId = null
        val kind = when (_state.value.sort) {
            TalkSort.Todo -> TalkDraft.Kind.Todo
            TalkSort.Schedule -> TalkDraft.Kind.Schedule
            TalkSort.Spark -> TalkDraft.Kind.Spark
        }
        _state.update {
            it.copy(
                drafts = listOf(TalkDraft(kind = kind, title = text, content = text)),
                reply = null,
                answer = null,
            )
        }
    }

    /**
     * An empty server transcript keeps the current one, such as typed text. Answer outcomes keep
     * their drafts next to the answer, while Message and ActionsUnsupported clear drafts; an empty
     * message becomes NoItem.
     */
    private fun apply(preview: TalkPreview) {
        requestId = preview.requestId
        _state.update { current ->
            val transcript = preview.transcript.ifEmpty { current.transcript.orEmpty() }
            when (val outcome = preview.outcome) {
                is TalkPreview.Outcome.Drafts -> current.copy(
                    transcript = transcript,
                    drafts = outcome.drafts,
                    reply = null,
                    answer = null,
                )
                is TalkPreview.Outcome.Answer -> current.copy(
                    transcript = transcript,
                    drafts = outcome.drafts,
                    reply = null,
                    answer = outcome.answer,
                )
                is TalkPreview.Outcome.Message -> current.copy(
                    transcript = transcript,
                    drafts = emptyList(),
                    reply = if (outcome.text.isEmpty()) TalkReply.NoItem else TalkReply.Server(outcome.text),
                    answer = null,
                )
                TalkPreview.Outcome.ActionsUnsupported -> current.copy(
                    transcript = transcript,
                    drafts = emptyList(),
                    reply = TalkReply.ActionsUnsupported,
                    answer = null,
                )
            }
        }
    }

    private fun saveDrafts() {
        val currentUser = owner ?: return
        val drafts = _state.value.drafts
        if (drafts.isEmpty() || _state.value.processing) return
        val confirmItems = when (val conversion = TalkDrafts.confirmItems(drafts)) {
            is TalkConfirmItems.Failure -> {
                _state.update { it.copy(error = TalkError.from(conversion.error)) }
                return
            }
            is TalkConfirmItems.Success -> conversion.items
        }
        _state.update { it.copy(processing = true, error = null) }
        val kinds = drafts.map { it.kind }.toSet()
        val destination = drafts[0].kind.destination()
        val sourceRequestId = requestId
        val zone = accountTimeZone
        environment.scope.launch {
            if (owner != currentUser) return@launch
            if (sourceRequestId != null) {
                runCatching { talk.confirm(sourceRequestId, confirmItems, zone) }
                    .onSuccess {
                        if (owner != currentUser) return@launch
                        if (TalkDraft.Kind.Spark in kinds) environment.ideaStore.refresh()
                        if (TalkDraft.Kind.Schedule in kinds) environment.productivityStore.refreshSchedules()
                        if (TalkDraft.Kind.Todo in kinds) environment.memoStore.refresh()
                        // Only the sort survives; a fresh state clears drafts, transcript and
                        // processing together.
                        _state.value = TalkUiState(sort = _state.value.sort)
                        requestId = null
                        _saved.value = destination
                        return@launch
                    }
                    .onFailure { exception ->
                        if (exception is CancellationException) throw exception
                        // A failed confirm for the same account falls through to the local save
                        // below.
                        if (owner != currentUser) return@launch
                    }
            }
            // Confirmation was unavailable or failed; keep the items in the local stores instead.
            val saved = if (owner == currentUser) saveLocally(confirmItems, zone) else return@launch
            if (owner != currentUser) return@launch
            if (saved) {
                requestId = null
                _state.value = TalkUiState(sort = _state.value.sort)
                _saved.value = destination
            } else {
                val message = TalkError.AddFailed
                _state.update { current ->
                    current.copy(processing = false, error = message)
                }
            }
        }
    }

    /**
     * Splits items by serverKind into memos, ideas and schedules and writes each non-empty group.
     * Returns true only if every written group succeeds; items of any other kind are ignored.
     */
    internal suspend fun saveLocally(items: List<VoiceConfirmItem>, zone: String): Boolean {
        val todos = items.filter { it.kind == TalkDraft.Kind.Todo.serverKind }.map {
            MemoItem.newLocal(it.title, it.content, it.date, priority = it.priority)
        }
        var saved = todos.isEmpty() ||
            environment.memoStore.appendVoiceTodos(todos) != MemoStore.MutationResult.Failed

        val sparks = items.filter { it.kind == TalkDraft.Kind.Spark.serverKind }
            .map { VoiceIdea(title = it.title, content = it.content) }
        if (sparks.isNotEmpty()) {
            // saved stands after the call so the append runs even when the memo step already
            // failed; memos failing and ideas succeeding still returns false.
            saved = environment.ideaStore.appendVoiceIdeas(sparks) != IdeaStore.MutationResult.Failed && saved
        }

        // Schedule items without a parseable start time are skipped.
        val schedules = items.filter { it.kind == TalkDraft.Kind.Schedule.serverKind }.mapNotNull { item ->
            val minute = TalkDrafts.startMinute(item.time) ?: return@mapNotNull null
            ScheduleItem(
                title = item.title,
                content = item.content,
                date = item.date,
                startMinute = minute,
                timeZone = zone,
            )
        }
        if (schedules.isNotEmpty()) {
            saved = environment.productivityStore.create(schedules) && saved
        }
        return saved
    }

    /**
     * editing is cleared both ways. Entering finding stops recording and refreshes all three
     * stores so the list is current; leaving it resumes listening.
     */
    fun toggleFinding() {
        val value = !_state.value.finding
        _state.update { it.copy(finding = value, editing = null) }
        if (!value) {
            startListening()
        } else {
            recorder.cancel()
            environment.scope.launch {
                environment.memoStore.refresh()
                environment.ideaStore.refresh()
                environment.productivityStore.refreshSchedules()
            }
        }
    }

    fun setSearchText(text: String) {
        _state.update { it.copy(searchText = text) }
    }

    fun select(id: String) {
        val edit = when (_state.value.sort) {
            TalkSort.Todo -> environment.memoStore.memos.value.firstOrNull { it.id == id }?.let {
                TalkEdit(it.id, it.title, it.content, it.date, "")
            }
            TalkSort.Schedule -> environment.productivityStore.schedules.value.firstOrNull { it.id == id }?.let {
                if (it.isReadOnly) {
                    _state.update { current -> current.copy(error = TalkError.ScheduleReadOnly) }
                    return
                }
                // Turns the schedule's startMinute into the text shown in the time field of the
                // edit.
                TalkEdit(it.id, it.title, it.content, it.date, TalkDateText.time(it.startMinute))
            }
            TalkSort.Spark -> environment.ideaStore.ideas.value.firstOrNull { it.id == id }?.let {
                TalkEdit(it.id, it.title, it.content, it.date, "")
            }
        }
        if (edit != null) _state.update { it.copy(editing = edit) }
    }

    fun updateEdit(edit: TalkEdit) {
        _state.update { it.copy(editing = edit) }
    }

    fun cancelEdit() {
        _state.update { it.copy(editing = null) }
    }

    /**
     * Sort and edit are captured before launch, so later changes to the screen do not alter what
     * gets saved.
     */
    fun saveEdit() {
        val edit = _state.value.editing ?: return
        if (_state.value.processing) return
        val sort = _state.value.sort
        _state.update { it.copy(processing = true, error = null) }
        environment.scope.launch { saveEdit(sort, edit) }
    }

    /**
     * History is cleared before the first page loads, so entries from an earlier opening are not
     * shown.
     */
    fun openHistory() {
        _history.value = AskHistoryUiState()
        _historyDetailId.value = null
        _historyOpen.value = true
        loadHistory(more = false)
    }

    fun closeHistory() {
        _historyOpen.value = false
        _historyDetailId.value = null
    }

    fun openHistoryItem(id: String) {
        _historyDetailId.value = id
    }

    fun closeHistoryItem() {
        _historyDetailId.value = null
    }

    /**
     * The loading flag is set at once, before the coroutine starts, so a second call made
     * meanwhile returns early instead of loading twice.
     */
    fun loadHistory(more: Boolean, refreshing: Boolean = false) {
        if (_history.value.loading) return
        _history.update { it.copy(loading = true, isRefreshing = refreshing) }
        viewModelScope.launch { loadHistoryPage(more) }
    }

    /**
     * The item leaves the list only after the server delete succeeds; an open detail for it is
     * closed too.
     */
    fun deleteHistoryItem(item: AskAnswer) {
        viewModelScope.launch {
            try {
                ask.delete(item.id)
                _history.update { current -> current.copy(items = current.items.filterNot { it.id == item.id }) }
                if (_historyDetailId.value == item.id) _historyDetailId.value = null
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                _history.update { current -> current.copy(error = AskHistoryError.DeleteFailed) }
            }
        }
    }

    companion object {
        /**
         * Subdirectory of the app cache that holds recorded clips.
         */
        private const val VOICE_DIRECTORY = "talk-voice"
        const val HISTORY_PAGE_SIZE = 30
    }
}
