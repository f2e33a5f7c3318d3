/*
 * Shapes a ShowerPiece can take; ShowerPiece picks one from its own index.
 */
package ai.ralvolia.designsystem

internal enum class PieceKind { Bloom, Curl, Petal }
