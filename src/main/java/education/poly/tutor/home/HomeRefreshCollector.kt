package education.poly.tutor.home

import androidx.compose.runtime.MutableState
import education.poly.tutor.chat.ChatStore
import education.poly.tutor.chat.StarterNote
import education.poly.tutor.chat.StarterTask
import education.poly.tutor.dayvideos.DayVideoRow
import education.poly.tutor.db.AppServices
import education.poly.tutor.reader.CatalogStore
import education.poly.tutor.reader.TextsStore
import kotlinx.coroutines.flow.FlowCollector

// Reloads each home section whose backing tables appear in the emitted change set.
internal class HomeRefreshCollector(
    private val services: AppServices,
    private val recentChatsDelegate: MutableState<List<ChatStore.RecentChat>>,
    private val taskChatsDelegate: MutableState<List<StarterTask.ChatRef>>,
    private val catalog: CatalogStore,
    private val readingSetsDelegate: MutableState<List<TextsStore.CsvSet>>,
    private val ownReadingTextsDelegate: MutableState<List<TextsStore.OwnText>>,
    private val homeDayVideosDelegate: MutableState<List<DayVideoRow>>,
    private val starterNotesDelegate: MutableState<List<StarterNote>>
) : FlowCollector<Set<String>> {
    
    /**
     * A change set naming both chats and chat_messages reloads recent chats only once. Unknown
     * table names are ignored, and an empty set reloads nothing.
     */
    override suspend fun emit(value: Set<String>) {
        // Recent chats and task chats are refreshed together, so any chat change updates both
        // lists.
        if (value.contains("chats") || value.contains("chat_messages")) load_recent(services, recentChatsDelegate, taskChatsDelegate)
        if (value.contains("texts")) load_reading(services, catalog, readingSetsDelegate, ownReadingTextsDelegate)
        if (value.contains("day_videos")) load_day_videos(services, homeDayVideosDelegate)
        if (value.contains("wiki_notes")) load_starter_notes(services, starterNotesDelegate)
    }
}
