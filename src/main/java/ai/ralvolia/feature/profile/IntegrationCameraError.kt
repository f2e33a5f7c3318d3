/*
 * Names the two kinds of camera failure that the pairing UI state can hold.
 */
package ai.ralvolia.feature.profile

enum class IntegrationCameraError { Denied, Unavailable }
