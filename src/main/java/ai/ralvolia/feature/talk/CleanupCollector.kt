/*
 * Calls the view model's cleanup for every emitted string, whatever its value.
 */
package ai.ralvolia.feature.talk

import kotlinx.coroutines.flow.FlowCollector

private class CleanupCollector(private val viewModel: TalkViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.cleanup()
    }
}
