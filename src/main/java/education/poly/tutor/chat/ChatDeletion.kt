/*
 * Deletes a chat: clears the open conversation if it shows that chat and removes its sentence
 * audio. Then, in a coroutine, it deletes the image files its messages reference, deletes the chat
 * and syncs "chats".
 */
package education.poly.tutor.chat

import android.content.Context
import education.poly.tutor.audio.SentenceAudioStore
import education.poly.tutor.db.AppServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ChatDeletion {
    /**
     * SupervisorJob keeps one failed deletion from cancelling the shared scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun delete(
        context: Context,
        chat_id: String,
        shell: ChatShellModel?,
    ) {
        if (shell?.chat_id == chat_id) shell.clear_conversation()
        SentenceAudioStore.shared(context).delete_chat_directory(chat_id)
        val services = AppServices.shared(context)
        scope.launch {
            services.chats.raw_messages(chat_id)
                .flatMap { message -> ChatImageStore.image_paths(message.lines) }
                .forEach { path -> ChatImageStore.delete(path) }
            services.chats.delete_chat(chat_id)
            services.sync.sync(listOf("chats"))
        }
    }
}
