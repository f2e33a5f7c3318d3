package ai.ralvolia.database

/** Key/value entry of the service configuration. */
data class ServiceConfigEntry(
    val key: String,
    val value: String?,
)
