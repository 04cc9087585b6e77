package education.poly.tutor.chat

import education.poly.tutor.db.AppServices

// Deletes the given messages from the chat store, then syncs the chats collection.
internal class DeleteMessageWork(
    private val ids: List<String>,
    private val model: ChatShellModel,
) {
    suspend operator fun invoke(chatId: String) {
        for (id in ids) {
            model.chat_store.delete_message(id)
        }
        // Sync runs once after all deletions, and only for the chats collection.
        AppServices.shared(model.app_context).sync.sync(listOf("chats"))
    }
}
