package education.poly.tutor.chat

// Persists a user message (text + attached image hashes) to the chat store under the given line id.
internal class PersistUserMessageWork(
    private val text: String,
    private val learning: String,
    private val images: List<String>,
    private val model: ChatShellModel,
    private val id: String?,
) {
    suspend operator fun invoke(chatId: String) {
        // Copied into a mutable map so the image list can be added.
        val message = ChatStore.message_line(text, learning).toMutableMap()
        // The image key is left out entirely when there are no images.
        if (images.isNotEmpty()) message["i"] = images
        model.chat_store.append_message(chatId, "user", listOf(message), id = id)
    }
}
