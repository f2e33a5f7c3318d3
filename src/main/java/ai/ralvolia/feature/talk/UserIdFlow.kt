/*
 * Turns a flow of users into their ids by collecting the source through UserIdCollector.
 */
package ai.ralvolia.feature.talk

import ai.ralvolia.network.models.User

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserIdFlow(
    private val source: Flow<User?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(UserIdCollector(collector))
    }
}
