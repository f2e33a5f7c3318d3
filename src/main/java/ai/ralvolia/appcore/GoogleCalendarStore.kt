package ai.ralvolia.appcore

import ai.ralvolia.network.models.GoogleCalendarStatus

internal val GoogleCalendarStatus.isAwaitingSync: Boolean
    get() = isActive && (pendingChanges > 0 || lastSyncedAt.isEmpty())
