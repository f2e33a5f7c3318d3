/*
 * Passes each emitted user's id downstream, emitting null when the user is null.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.network.models.User

import kotlinx.coroutines.flow.FlowCollector

internal class UserIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<User?> {
    override suspend fun emit(value: User?) {
        collector.emit(value?.id)
    }
}
