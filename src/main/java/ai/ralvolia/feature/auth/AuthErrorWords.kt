package ai.ralvolia.feature.auth

/**
 * Injectable error-word resolver.
 */
fun interface AuthErrorWords {
    /**
     * Maps a thrown [error] to user-facing words for the given [action].
     */
    fun of(error: Throwable, action: AuthAction): String
}
