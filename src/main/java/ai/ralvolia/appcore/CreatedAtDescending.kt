package ai.ralvolia.appcore

import ai.ralvolia.network.models.DeviceUploadItem

import kotlin.comparisons.compareValues

// Newest first by createdAt; a missing createdAt compares as an empty string.
internal class CreatedAtDescending : Comparator<DeviceUploadItem> {

    /**
     * Arguments are swapped (b before a) to reverse the order, and createdAt is compared as text.
     */
    override fun compare(a: DeviceUploadItem, b: DeviceUploadItem): Int {
        return compareValues(b.createdAt ?: "", a.createdAt ?: "")
    }
}
