package ai.ralvolia.feature.spark

import ai.ralvolia.network.models.IdeaItem

/**
 * Hoisted callbacks for the spark tab, defaulted to no-ops so the stateless
 * layout can be used without wiring.
 */
data class SparkTabActions(
  val onRefresh: () -> Unit = {},
  val onRetrySync: () -> Unit = {},
  val onOpen: (IdeaItem) -> Unit = {},
  val onDelete: (IdeaItem) -> Unit = {},
  val onVoice: () -> Unit = {},
  val onDiscardCapture: () -> Unit = {},
)
