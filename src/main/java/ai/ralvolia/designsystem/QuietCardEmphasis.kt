/*
 * Levels of visual emphasis a quiet card can use, from standard to raised.
 */
package ai.ralvolia.designsystem

enum class QuietCardEmphasis { Standard, Strong, Raised }
