package ai.ralvolia.appcore

/** Device-domain text: either plain text or a localized key with its format arguments. */
sealed interface DeviceText {
    data class Plain(val text: String) : DeviceText

    /**
     * args are the format arguments for the key's copy; leave it empty when the copy takes none.
     */
    data class Localized(val key: DeviceTextKey, val args: List<Any> = emptyList()) : DeviceText
}
