package ai.ralvolia.feature.auth

/**
 * Which edge button the auth top bar shows.
 */
enum class AuthTopAction { Close, Back }
