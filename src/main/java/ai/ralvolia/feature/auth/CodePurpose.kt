package ai.ralvolia.feature.auth

/**
 * Why the user is on the code screen: login or password reset.
 */
enum class CodePurpose { Login, Reset }
