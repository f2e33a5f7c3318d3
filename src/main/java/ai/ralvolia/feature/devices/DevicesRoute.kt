/*
 * Defines navigation route patterns with placeholders, plus builders that produce concrete routes
 * matching them.
 */
package ai.ralvolia.feature.devices

import android.net.Uri

internal object DevicesRoute {
    const val LIST = "devices/list"
    const val ADD = "devices/add"
    const val DETAIL = "devices/detail/{id}"
    const val WIFI = "devices/wifi?duringRelease={duringRelease}"
    const val RELEASE = "devices/release/{id}"

    /**
     * Uri.encode keeps an id containing slashes or spaces within one path segment.
     */
    fun detail(id: String) = "devices/detail/${Uri.encode(id)}"
    fun wifi(duringRelease: Boolean) = "devices/wifi?duringRelease=$duringRelease"
    fun release(id: String) = "devices/release/${Uri.encode(id)}"
}
