/*
 * Lists the two routes for a screenshot: Share and Issue.
 */
package ai.ralvolia.feature.feedback

internal enum class ScreenshotRoute { Share, Issue }
