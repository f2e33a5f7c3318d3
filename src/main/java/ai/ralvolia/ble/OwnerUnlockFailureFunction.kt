/*
 * Adapts the contract's ownerUnlockWriteFailure into a plain function value that maps an integer
 * to an optional protocol exception.
 */
package ai.ralvolia.ble

import ai.ralvolia.bleprotocol.BleProtocolException
import ai.ralvolia.bleprotocol.BleTransportContract

internal class OwnerUnlockFailureFunction(
    private val receiver: BleTransportContract,
) : (Int) -> BleProtocolException? {
    override fun invoke(value: Int): BleProtocolException? = receiver.ownerUnlockWriteFailure(value)
}
