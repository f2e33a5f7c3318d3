/*
 * Steps of the Spark tab voice capture, held in SparkTabUiState.
 */
package ai.ralvolia.feature.spark

enum class SparkVoicePhase { Idle, Starting, Recording, Processing }
