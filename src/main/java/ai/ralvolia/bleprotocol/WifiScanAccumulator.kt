/*
 * Collects a paged Wi-Fi scan reply into one list, one network per page. Each page is checked
 * against the request id, the expected offset and the first page's total. Once the offset reaches
 * that total, the list is deduplicated through BleProtocol.uniqueWifiNetworks. Callers must feed
 * pages in order and read nextOffset for the next request.
 */
package ai.ralvolia.bleprotocol

class WifiScanAccumulator(val requestId: UInt) {
    private var total: Int? = null
    var networks: List<WifiNetwork> = emptyList(); private set
    var nextOffset = 0; private set
    var isComplete = false; private set

    private companion object {
        const val MAX_TOTAL: Int = 65535
    }

    @Throws(BleError.InvalidWifiResponse::class)
    fun append(page: WifiScanPage) {
        // A page carries one network while the offset is below the total, none once it is reached.
        check(
            !isComplete &&
                page.version == 1 &&
                page.requestId == requestId &&
                page.state == WifiScanPage.State.READY &&
                page.offset == nextOffset &&
                page.total >= 0 &&
                page.total < MAX_TOTAL + 1 &&
                (total == null || total == page.total) &&
                page.networks.size == (if (page.total > nextOffset) 1 else 0) &&
                nextOffset <= page.total
        ) { throw BleError.InvalidWifiResponse() }
        total = page.total
        networks = networks + page.networks
        nextOffset += page.networks.size
        // With total 2, the pages at offsets 0 and 1 each add one network, and the second page
        // completes the scan. A total of 0 completes on the first, empty page.
        isComplete = nextOffset == page.total
        if (isComplete) networks = BleProtocol.uniqueWifiNetworks(networks)
    }
}
