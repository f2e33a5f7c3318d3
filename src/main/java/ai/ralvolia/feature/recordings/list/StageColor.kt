package ai.ralvolia.feature.recordings.list

/** The semantic color role a [Stage] paints its body in. */
public enum class StageColor { Accent, Muted, Danger }
