package ai.ralvolia.feature.spark

/**
 * Inline edit form data. `canSave` requires at least one non-blank field.
 */
public data class SparkEditDraft(
  val title: String = "",
  val content: String = "",
) {
  /**
   * Whitespace-only text counts as blank, so spaces in both fields cannot save.
   */
  public val canSave: Boolean
    get() = title.isNotBlank() || content.isNotBlank()
}
