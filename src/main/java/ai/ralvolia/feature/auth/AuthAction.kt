package ai.ralvolia.feature.auth

/**
 * Identifies the auth action that failed, so errors can be mapped to words per action.
 */
enum class AuthAction { SendCode, VerifyCode, PasswordLogin, ResetPassword, NewAccount }
