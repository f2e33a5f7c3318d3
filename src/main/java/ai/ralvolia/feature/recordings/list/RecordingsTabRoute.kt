/*
 * Shows the recordings tab by feeding the recording store's flows, connectivity, device list and
 * time-zone preference into RecordingsListContent, and holds the tab's own UI state: filter, group
 * panel, search, refresh flag, export sheet and two delete dialogs. Refreshes run whenever a
 * non-null active user appears. Polling runs only while the lifecycle is STARTED and stops when it
 * drops below that or the route leaves composition. User actions either change local state or
 * launch store calls in the composition's coroutine scope, and a delete dialog closes only once
 * its store call reports success.
 */
package ai.ralvolia.feature.recordings.list

import ai.ralvolia.appcore.AppEnvironment
import ai.ralvolia.network.models.RecordingGroup
import ai.ralvolia.network.models.RecordingListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun RecordingsTabRoute(
    environment: AppEnvironment,
    onOpenRecording: (String) -> Unit,
    onOpenDevices: () -> Unit,
    modifier: Modifier = Modifier,
    usesGlobalShell: Boolean = true,
) {
    val recordingStore = environment.recordingStore
    val scope = rememberCoroutineScope()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values stay frozen while the tab is in the background.
    val recordings by recordingStore.recordings.collectAsStateWithLifecycle()
    val displayedRecordings by recordingStore.displayedRecordings.collectAsStateWithLifecycle()
    val deviceUploads by recordingStore.deviceUploads.collectAsStateWithLifecycle()
    val groups by recordingStore.recordingGroups.collectAsStateWithLifecycle()
    val organizations by recordingStore.organizations.collectAsStateWithLifecycle()
    val isLoading by recordingStore.isLoading.collectAsStateWithLifecycle()
    val loadError by recordingStore.lastError.collectAsStateWithLifecycle()
    val deletingRecordingIds by recordingStore.deletingRecordingIds.collectAsStateWithLifecycle()
    val activeUserId by recordingStore.activeUserId.collectAsStateWithLifecycle()
    val isOnline by environment.connectivity.isOnline.collectAsStateWithLifecycle()
    val devices by environment.deviceStore.devices.collectAsStateWithLifecycle()
    val timeZonePreference by environment.focusStore.timeZonePreference
        .collectAsStateWithLifecycle()
    // rememberSaveable fields survive configuration changes and process recreation; the plain
    // remember fields, such as open dialogs, refresh and export flags, start fresh.
    var recordingsFilter by rememberSaveable { mutableStateOf(RecordingsFilter.All) }
    var showsFilter by remember { mutableStateOf(false) }
    var selectedGroupId by rememberSaveable { mutableStateOf<String?>(null) }
    var showsGroups by rememberSaveable { mutableStateOf(false) }
    var showsSearch by rememberSaveable { mutableStateOf(false) }
    var searchText by rememberSaveable { mutableStateOf("") }
    var newGroupName by rememberSaveable { mutableStateOf("") }
    var isRefreshing by remember { mutableStateOf(false) }
    var showsExportFlow by remember { mutableStateOf(false) }
    var deletionTarget by remember { mutableStateOf<RecordingListItem?>(null) }
    var deletionState by remember { mutableStateOf(DeleteConfirmationState()) }
    var groupDeletionTarget by remember { mutableStateOf<RecordingGroup?>(null) }
    var groupDeletionState by remember { mutableStateOf(DeleteConfirmationState()) }

    // Clearing the text as well as hiding the field means reopening search never shows an old
    // query.
    fun closeSearch() {
        showsSearch = false
        searchText = ""
    }

    // Starting with the current user makes the first run of the reset effect below return early,
    // so only a real switch, such as user A to B, clears the UI state.
    var displayedScopeUserId by remember { mutableStateOf(activeUserId) }

    // Reset per-user UI state when the active user changes.
    LaunchedEffect(activeUserId) {
        if (displayedScopeUserId == activeUserId) return@LaunchedEffect
        displayedScopeUserId = activeUserId
        showsExportFlow = false
        closeSearch()
        selectedGroupId = null
        groupDeletionTarget = null
        deletionTarget = null
        showsGroups = false
        newGroupName = ""
    }

    // coroutineScope waits for both refreshes; a change of activeUserId cancels them and starts
    // again for the new user, and a null user refreshes nothing.
    LaunchedEffect(activeUserId) {
        if (activeUserId == null) return@LaunchedEffect
        coroutineScope {
            launch { recordingStore.refresh() }
            launch { environment.deviceStore.refresh() }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, activeUserId) {
        if (activeUserId == null) return@LaunchedEffect
        // repeatOnLifecycle runs this block each time the lifecycle reaches STARTED and cancels it
        // when it falls below.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            recordingStore.startPollingIfNeeded()
            // The block stays until the lifecycle drops, even when the upload watch ends, so that
            // drop stops the polling.
            try {
                watchUploads(recordingStore)
                awaitCancellation()
            } finally {
                // finally also runs when the effect itself is cancelled by a new lifecycleOwner or
                // activeUserId, so polling never outlives its key.
                recordingStore.stopPolling()
            }
        }
    }
    // Stops polling when the route leaves composition or a different store instance arrives.
    DisposableEffect(recordingStore) {
        onDispose { recordingStore.stopPolling() }
    }

    // Recomputed only when displayedRecordings changes; recordings whose processing state is null
    // are left out, so three recordings with one state give a one-entry map keyed by id.
    val processingStates = remember(displayedRecordings) {
        displayedRecordings.mapNotNull { recording ->
            environment.manualRecordingProcessing.state(recording)?.let { recording.id to it }
        }.toMap()
    }

    // Instant.now() is read on every recomposition, and isDeviceOnline is true when any device
    // reports the status "online".
    RecordingsListContent(
        state = RecordingsListUiState(
            recordings = recordings,
            displayedRecordings = displayedRecordings,
            deviceUploads = deviceUploads,
            groups = groups,
            organizations = organizations,
            manualProcessing = processingStates,
            isLoading = isLoading,
            hasError = loadError != null,
            isOnline = isOnline,
            isDeviceOnline = devices.any { it.status == "online" },
            deletingRecordingIds = deletingRecordingIds,
            timeZone = timeZonePreference?.timeZone,
            now = Instant.now(),
            usesGlobalShell = usesGlobalShell,
            filter = recordingsFilter,
            isFilterMenuExpanded = showsFilter,
            selectedGroupId = selectedGroupId,
            showsGroups = showsGroups,
            showsSearch = showsSearch,
            searchText = searchText,
            newGroupName = newGroupName,
            isRefreshing = isRefreshing,
        ),
        actions = RecordingsListActions(
            onRefresh = {
                isRefreshing = true
                scope.launch {
                    // isRefreshing is cleared only after refresh returns, so the indicator spans
                    // the whole reload.
                    recordingStore.refresh()
                    isRefreshing = false
                }
            },
            onRetry = { scope.launch { recordingStore.refreshDeviceUploads() } },
            onOpenRecording = onOpenRecording,
            onOpenDevices = onOpenDevices,
            onExport = { if (isOnline) showsExportFlow = true },
            onSelectAll = { selectedGroupId = null },
            onToggleGroups = {
                showsGroups = !showsGroups
            },
            onToggleSearch = {
                if (showsSearch) closeSearch()
                else {
                    // Opening search closes the group list so the two panels never show together.
                    showsGroups = false
                    showsSearch = true
                }
            },
            onCloseSearch = ::closeSearch,
            onSearchTextChange = { searchText = it },
            onSelectGroup = { groupId ->
                selectedGroupId = groupId
                showsGroups = false
            },
            onRequestGroupDeletion = { group ->
                groupDeletionState = DeleteConfirmationState()
                groupDeletionTarget = group
            },
            onNewGroupNameChange = { newGroupName = it },
            onAddGroup = {
                val name = newGroupName.trim()
                if (name.isNotEmpty()) scope.launch {
                    // Blank names are dropped by the trim check above, and the input is cleared
                    // once createGroup returns.
                    recordingStore.createGroup(name)
                    newGroupName = ""
                }
            },
            onFilterMenuExpandedChange = { showsFilter = it },
            onFilterChange = { recordingsFilter = it },
            onMoveToGroup = { id, groupId ->
                scope.launch { recordingStore.updateOrganization(id, groupId, organizations[id]?.marksMs ?: emptyList()) }
            },
            onRequestDelete = { recording ->
                if (isOnline && recording.id !in deletingRecordingIds && deletionTarget == null) {
                    // Requests are ignored offline, for a recording already being deleted, or
                    // while another delete dialog is open; a fresh state hides any earlier
                    // failure.
                    deletionState = DeleteConfirmationState()
                    deletionTarget = recording
                }
            },
        ),
        modifier = modifier,
    )

    // isOnline is copied in on each composition, so the dialog reflects connectivity changes while
    // open.
    deletionTarget?.let { recording ->
        RecordingDeleteDialog(
            state = deletionState.copy(isOnline = isOnline),
            onDelete = {
                if (isOnline && !deletionState.isDeleting) {
                    // The isDeleting guard turns repeated taps into one store call, and failed is
                    // reset for a retry.
                    deletionState = deletionState.copy(isDeleting = true, failed = false)
                    scope.launch {
                        if (recordingStore.delete(recording.id)) {
                            // The id check keeps a late success from closing a dialog the user has
                            // since dismissed and replaced.
                            if (deletionTarget?.id == recording.id) deletionTarget = null
                        } else {
                            // On failure the dialog stays open with failed set, so the user can
                            // retry.
                            deletionState = deletionState.copy(isDeleting = false, failed = true)
                        }
                    }
                }
            },
            onDismiss = { deletionTarget = null },
        )
    }

    // Same pattern as the recording dialog, but for groups, with its own target and state.
    groupDeletionTarget?.let { group ->
        GroupDeleteDialog(
            groupName = group.name,
            state = groupDeletionState.copy(isOnline = isOnline),
            onDelete = {
                if (isOnline && !groupDeletionState.isDeleting) {
                    groupDeletionState = groupDeletionState.copy(isDeleting = true, failed = false)
                    scope.launch {
                        if (recordingStore.deleteGroup(group.id)) {
                            // Dropping the selection keeps the list from filtering by a group that
                            // no longer exists.
                            if (selectedGroupId == group.id) selectedGroupId = null
                            if (groupDeletionTarget?.id == group.id) groupDeletionTarget = null
                        } else {
                            // On failure the dialog stays open with failed set so the user can try
                            // again.
                            groupDeletionState = groupDeletionState.copy(isDeleting = false, failed = true)
                        }
                    }
                }
            },
            onDismiss = { if (groupDeletionTarget?.id == group.id) groupDeletionTarget = null },
        )
    }

    // The flag is set only by onExport while online, and is also cleared by the per-user reset
    // effect.
    if (showsExportFlow) {
        RecordingExportSheet(
            environment = environment,
            recordings = recordings,
            isOnline = isOnline,
            timeZone = timeZonePreference?.timeZone,
            onDismiss = { showsExportFlow = false },
        )
    }
}
