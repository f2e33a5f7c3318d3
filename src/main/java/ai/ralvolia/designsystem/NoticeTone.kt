/*
 * Severity levels a notice can be shown with, from informational to error.
 */
package ai.ralvolia.designsystem

enum class NoticeTone { Info, Warning, Error }
