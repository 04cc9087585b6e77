/*
 * Turns each emitted set of changed table names into reloads of the matching home lists, passing
 * the Compose states it holds to the loaders. Chat changes feed recent and task chats, and text
 * changes feed reading sets and own texts through the catalog.
 */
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
    private val recent_chats: MutableState<List<ChatStore.RecentChat>>,
    private val task_chats: MutableState<List<StarterTask.ChatRef>>,
    private val catalog: CatalogStore,
    private val reading_sets: MutableState<List<TextsStore.CsvSet>>,
    private val own_texts: MutableState<List<TextsStore.OwnText>>,
    private val day_videos: MutableState<List<DayVideoRow>>,
    private val starter_notes: MutableState<List<StarterNote>>
) : FlowCollector<Set<String>> {
    
    /**
     * The checks are independent, so a set such as {texts, wiki_notes} runs two loaders in order,
     * and an empty set runs none.
     */
    override suspend fun emit(value: Set<String>) {
        // Either chat table, or both together, leads to a single load_recent call.
        if (value.contains("chats") || value.contains("chat_messages")) load_recent(services, recent_chats, task_chats)
        if (value.contains("texts")) load_reading(services, catalog, reading_sets, own_texts)
        if (value.contains("day_videos")) load_day_videos(services, day_videos)
        if (value.contains("wiki_notes")) load_starter_notes(services, starter_notes)
    }
}
