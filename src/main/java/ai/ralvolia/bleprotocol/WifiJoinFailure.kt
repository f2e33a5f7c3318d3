/*
 * Turns join-failure text into a typed result: each listed string maps to a Known value, and
 * anything else is kept verbatim in Other.
 */
package ai.ralvolia.bleprotocol

sealed interface WifiJoinFailure {
    enum class Known : WifiJoinFailure {
        WRONG_PASSWORD, NETWORK_NOT_FOUND, WIFI_TIMED_OUT,
        NO_IP_ADDRESS, SAVED_NETWORKS_FULL, ADD_WIFI_CLOSED, UNSPECIFIED,
    }
    data class Other(val detail: String) : WifiJoinFailure

    companion object {
        /**
         * Matching is exact and case-sensitive, and an empty string gives UNSPECIFIED.
         */
        fun from(detail: String): WifiJoinFailure = when (detail) {
            "wrong password" -> Known.WRONG_PASSWORD
            "network not found" -> Known.NETWORK_NOT_FOUND
            "wifi timed out" -> Known.WIFI_TIMED_OUT
            "no IP address from router" -> Known.NO_IP_ADDRESS
            "saved networks full" -> Known.SAVED_NETWORKS_FULL
            "open Add Wi-Fi on the device" -> Known.ADD_WIFI_CLOSED
            "" -> Known.UNSPECIFIED
            else -> Other(detail)
        }
    }
}
