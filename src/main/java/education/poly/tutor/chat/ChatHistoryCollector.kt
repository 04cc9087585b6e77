package education.poly.tutor.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Reloads the chat history whenever a sync touches the chat tables.
internal class ChatHistoryCollector(
    private val context: Context,
    private val chats: MutableState<List<ChatStore.RecentChat>>,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // Syncs that touch neither table leave the loaded history as it is.
        if ("chats" in value || "chat_messages" in value) load_chat_history(context, chats)
    }
}
