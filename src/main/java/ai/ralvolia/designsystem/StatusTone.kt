/*
 * Names the five tones a status can take, from neutral to danger.
 */
package ai.ralvolia.designsystem

enum class StatusTone { Neutral, Accent, Success, Warning, Danger }
