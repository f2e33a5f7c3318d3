/*
 * Maps each draft kind one-to-one onto the talk destination of the same name, with no else branch.
 */
@file:JvmName("TalkUiStateKt")

package ai.ralvolia.feature.talk

import ai.ralvolia.appcore.TalkDraft

fun TalkDraft.Kind.destination(): TalkDestination = when (this) {
    TalkDraft.Kind.Todo -> TalkDestination.Todo
    TalkDraft.Kind.Schedule -> TalkDestination.Schedule
    TalkDraft.Kind.Spark -> TalkDestination.Spark
}
