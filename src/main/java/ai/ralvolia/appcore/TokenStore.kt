package ai.ralvolia.appcore

import ai.ralvolia.network.TokenProviding

/**
 * Holds the current bearer token, persisting it in secure storage. Implements
 * [TokenProviding] so it plugs straight into [ai.ralvolia.network.ApiClient].
 *
 * Sign-out and the unauthorized path are the same operation: wipe the
 * credential. Set [onUnauthorized] to react to a 401.
 */
class TokenStore(private val secrets: SecretStoring) : TokenProviding {

    private val lock = Any()

    /**
     * Read from storage once at construction. Later reads come from memory.
     */
    private var cached: String? = secrets.string(TOKEN_KEY)

    @Volatile
    var onUnauthorized: (() -> Unit)? = null

    override val bearerToken: String?
        get() = synchronized(lock) { cached }

    fun setToken(token: String?) {
        synchronized(lock) {
            cached = token
            if (token.isNullOrEmpty()) secrets.remove(TOKEN_KEY) else secrets.set(token, TOKEN_KEY)
        }
    }

    override fun didReceiveUnauthorized() {
        setToken(null)
        onUnauthorized?.invoke()
    }

    /** Fence an unauthorized reported by [bearerToken] against token replacement. */
    override fun didReceiveUnauthorized(bearerToken: String) {
        synchronized(lock) {
            // A 401 for a token that has since been replaced belongs to a stale request. Ignore it
            // so a fresh sign-in is not wiped.
            if (cached != bearerToken) return
            cached = null
            secrets.remove(TOKEN_KEY)
        }
        // The callback runs outside the lock, so handlers can call setToken or read bearerToken
        // without deadlock.
        onUnauthorized?.invoke()
    }

    companion object {
        const val TOKEN_KEY = "clawtile_token"
    }
}
