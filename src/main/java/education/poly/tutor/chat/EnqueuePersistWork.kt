package education.poly.tutor.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Runs a db write after the previous persist job, creating the chat row first if there is none yet.
internal class EnqueuePersistWork(
    private val previous: Job,
    private val model: ChatShellModel,
    private val work: suspend (String) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Waiting on the previous job keeps db writes in the order they were enqueued.
        previous.join()
        // The first write creates the chat and stores its id, so later writes reuse it.
        val id = model.chat_id ?: model.chat_store.create_chat(model.learning_locale).also { model.chat_id = it }
        work(id ?: return)
    }
}
