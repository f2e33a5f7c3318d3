/*
 * App and device details reported with feedback, plus whether local storage can currently be used.
 */
package ai.ralvolia.appcore

interface FeedbackPlatform {
    val appVersion: String
    val build: String
    val osVersion: String
    val deviceModel: String
    val isStorageAvailable: Boolean

    /**
     * Fallback that reports unknown for every text field while still treating storage as
     * available.
     */
    object Unknown : FeedbackPlatform {
        override val appVersion: String = "unknown"
        override val build: String = "unknown"
        override val osVersion: String = "unknown"
        override val deviceModel: String = "unknown"
        override val isStorageAvailable: Boolean = true
    }
}
