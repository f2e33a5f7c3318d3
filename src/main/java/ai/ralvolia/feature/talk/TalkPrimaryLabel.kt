/*
 * The five values a talk primary label can take.
 */
package ai.ralvolia.feature.talk

enum class TalkPrimaryLabel { Organizing, Add, AddAll, Send, Done }
