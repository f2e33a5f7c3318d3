package ai.ralvolia.feature.schedule

/** Connection state of the Google Calendar integration. */
enum class GoogleConnection { NotConnected, Active, NeedsReconnect }
