package ai.ralvolia.feature.feedback

/**
 * Bundles the composer's UI callbacks; each defaults to a no-op, so callers pass only the handlers
 * they need, and the text and toggle callbacks receive the new value.
 */
class FeedbackComposerActions(
    val onBack: () -> Unit = {},
    val onChooseScreenshot: () -> Unit = {},
    val onRemoveScreenshot: () -> Unit = {},
    val onTextChange: (String) -> Unit = {},
    val onIncludeDiagnosticsChange: (Boolean) -> Unit = {},
    val onIncludeAccountChange: (Boolean) -> Unit = {},
    val onPrimary: () -> Unit = {},
    val onShare: () -> Unit = {},
    val onOpenMyFeedback: () -> Unit = {},
    val onDone: () -> Unit = {},
)
