package ai.ralvolia.feature.devices

/**
 * The join attempt's live phase.
 */
sealed interface AddWifiProgress {
    data class Joining(
        /** The network's name. */
        val ssid: String,
    ) : AddWifiProgress

    /**
     * Unlike Joining and Joined, Verifying carries no network name.
     */
    data object Verifying : AddWifiProgress

    data class Joined(
        /** The network's name. */
        val ssid: String,
    ) : AddWifiProgress
}
