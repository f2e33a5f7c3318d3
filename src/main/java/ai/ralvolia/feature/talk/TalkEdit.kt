/*
 * Holds an item's id, title, content, date and time as editable strings.
 */
package ai.ralvolia.feature.talk

data class TalkEdit(val id: String, val title: String, val content: String, val date: String, val time: String)
