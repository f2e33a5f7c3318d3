package ai.ralvolia.bleprotocol

/** Failure to complete the owner unlock. */
public sealed class WifiOwnerUnlockError(message: String) : BleProtocolException(message) {
    /** The transport was locked or unavailable during the challenge step. */
    public class Unsupported : WifiOwnerUnlockError(BleError.WifiLocked().message)

    /** The device refused the unlock. */
    public class Refused : WifiOwnerUnlockError("Owner unlock refused")

    /** The owner proof has the wrong length. */
    public class InvalidProof : WifiOwnerUnlockError("Invalid owner proof")
}
