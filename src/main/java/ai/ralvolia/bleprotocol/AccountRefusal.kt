package ai.ralvolia.bleprotocol

import java.util.Locale

/**
 * A refusal reason returned by the device's account path, parsed by [from].
 */
sealed interface AccountRefusal {
    data object SetupClosed : AccountRefusal

    data object DeviceBusy : AccountRefusal

    data object BindingRefused : AccountRefusal
    data object ServerUnreachable : AccountRefusal

    data object OwnedByAnotherAccount : AccountRefusal

    data object ReleasePending : AccountRefusal

    data object SessionInvalid : AccountRefusal

    data object OwnerNotConfirmed : AccountRefusal

    /** An unmapped reason, kept in its normalized form. */
    data class Unavailable(val reason: String) : AccountRefusal

    companion object {
        fun from(reason: String): AccountRefusal {
            // Trimming and Locale.ROOT lowercasing make " Device_Busy " map to DeviceBusy,
            // independent of the phone's locale rules.
            val normalized = reason.trim().lowercase(Locale.ROOT)
            return when (normalized) {
                "setup_closed" -> SetupClosed
                "device_busy" -> DeviceBusy
                "binding_refused" -> BindingRefused
                "server_unreachable" -> ServerUnreachable
                // `still_linked` is another spelling of the same foreign-owner refusal.
                "owned_by_other", "still_linked" -> OwnedByAnotherAccount
                "release_pending" -> ReleasePending
                "session_invalid" -> SessionInvalid
                "owner_not_confirmed" -> OwnerNotConfirmed
                else -> Unavailable(normalized)
            }
        }
    }
}
