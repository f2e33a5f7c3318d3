package ai.ralvolia.network

interface TokenProviding {
    /**
     * Forwards the unauthorized signal only when [bearerToken] is still the current token.
     */
    fun didReceiveUnauthorized(bearerToken: String) {
        if (this.bearerToken != bearerToken) return
        didReceiveUnauthorized()
    }

    fun didReceiveUnauthorized()
    val bearerToken: String?
}
