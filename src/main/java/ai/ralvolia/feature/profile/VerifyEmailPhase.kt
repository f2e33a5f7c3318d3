/*
 * Lists the stages an email verification flow moves through.
 */
package ai.ralvolia.feature.profile

/**
 * VerifyEmailUiState starts in Code by default, not Idle.
 */
enum class VerifyEmailPhase { Idle, Sending, Code, Done }
