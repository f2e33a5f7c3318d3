/*
 * Adds an uploadState view that parses each item's stored state string.
 */
@file:JvmName("RecordingOutboxItemKt")

package ai.ralvolia.database

val RecordingOutboxItem.uploadState: RecordingUploadState?
    get() = RecordingUploadState.fromRawValue(state)
