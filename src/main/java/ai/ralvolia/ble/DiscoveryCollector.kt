/*
 * Gathers BLE advertisements into a map keyed by device address, keeping only advertisements from
 * which the contract derives a discovery name.
 */
package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleTransportContract
import ai.ralvolia.bleprotocol.DiscoveredDevice

import kotlinx.coroutines.flow.FlowCollector

internal class DiscoveryCollector(
    private val includeBound: Boolean,
    private val found: LinkedHashMap<String, DiscoveredDevice>,
) : FlowCollector<BleAdvertisement> {
    override suspend fun emit(value: BleAdvertisement) {
        // A null name skips the advertisement; includeBound is passed into the contract's naming
        // rule.
        val name =
            BleTransportContract.discoveryName(value.localName, value.manufacturerPayload, includeBound)
                ?: return
        // Repeat advertisements merge with the address's existing entry, which is null the first
        // time.
        found[value.address] =
            BleTransportContract.mergeDiscovery(found[value.address], value.address, name, value.rssi)
    }
}
