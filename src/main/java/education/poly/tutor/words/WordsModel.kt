package education.poly.tutor.words

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import education.poly.tutor.Locales
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.db.DbQueue
import education.poly.tutor.db.UserDb
import education.poly.tutor.db.VocabStore
import education.poly.tutor.textlayout.WordStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WordsModel(
    private val auth: AuthStore,
    private val vocab: VocabStore,
    private val skips: SkipStore,
) {
    var counts by mutableStateOf(WordsQueries.VocabCounts()); private set
    var growth by mutableStateOf(emptyList<WordsQueries.GrowthDay>()); private set
    var queue by mutableStateOf(emptyList<DeckItem>()); private set
    var top_index by mutableIntStateOf(0); private set
    var remaining by mutableIntStateOf(0); private set
    var loaded by mutableStateOf(false); private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, including the
     * tables_changed collector. Main.immediate keeps state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    data class DeckItem(val word: String, val views: Int, val context: String? = null)

    // The visible cards: the top of the queue and the next two.
    val deck get() = queue.drop(top_index).take(3)

    init {
        // When the words table changes, refresh the stats.
        scope.launch {
            UserDb.tables_changed.collect { tables ->
                if ("words" in tables) reload_stats()
            }
        }
    }

    /** Test hook: seed the deck directly. */
    fun seed_fixture_deck(items: List<DeckItem>) {
        queue = items
        top_index = 0
    }

    /** "zh" or "en" per the user's learning language. */
    val language: String get() =
        if (Locales.learning_of(auth.user).startsWith("zh")) "zh" else "en"

    suspend fun load() {
        /** Everything load() reads from the DB. */
        data class Loaded(
            val counts: WordsQueries.VocabCounts,
            val growth: List<WordsQueries.GrowthDay>,
            val queue: List<WordsQueries.DeckWord>,
            val remaining: Int,
        )

        // With no open database, nothing is read and loaded keeps its value.
        val db = UserDb.db ?: return
        // Read once so every query in this load uses the same language.
        val lang = language
        // Today's skips drop out of the deck and its count; the first five get a
        // context sentence.
        val skipped = skips.skipped_today(lang)
        try {
            val data = DbQueue.run {
                Loaded(
                    WordsQueries.counts(db, lang),
                    WordsQueries.growth_days(db, lang),
                    WordsQueries.deck_queue(db, lang, skipped),
                    WordsQueries.deck_remaining(db, lang, skipped),
                )
            }
            val fresh = data.queue
                .map { DeckItem(it.word, it.views) }
            val withContext = if (fresh.isEmpty()) fresh else {
                val words = fresh.take(5).map { it.word }
                val contexts = DbQueue.run {
                    words.map { w ->
                        try {
                            // A failed lookup yields null for that word only, so one bad sentence
                            // does not abort the whole load.
                            WordsQueries.context_sentence(db, w)
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
                // contexts has at most five entries, one per looked-up word, so items past the
                // fifth keep a null context.
                fresh.mapIndexed { i, item ->
                    if (i < contexts.size) item.copy(context = contexts[i]) else item
                }
            }
            // State is assigned only after every read succeeded. On an exception, the previous
            // deck and stats stay and loaded is unchanged.
            counts = data.counts
            growth = data.growth
            queue = withContext
            top_index = 0
            remaining = data.remaining
            loaded = true
        } catch (e: Exception) {
            Log.e("WordsModel", "load failed: $e")
        }
    }

    private suspend fun reload_stats() {
        data class Stats(
            val counts: WordsQueries.VocabCounts,
            val growth: List<WordsQueries.GrowthDay>,
            val remaining: Int,
        )

        val db = UserDb.db ?: return
        val lang = language
        val skipped = skips.skipped_today(lang)
        try {
            val data = DbQueue.run {
                Stats(
                    WordsQueries.counts(db, lang),
                    WordsQueries.growth_days(db, lang),
                    WordsQueries.deck_remaining(db, lang, skipped),
                )
            }
            // Only the stats are refreshed. queue and top_index stay, so the user's place in the
            // deck survives a words-table change.
            counts = data.counts
            growth = data.growth
            remaining = data.remaining
            // The queue holds at most 20 words: refill it when fewer than a full stack are left
            // and the table holds more, so "N remaining" and "done" agree.
            if (deck.size < 3 && remaining > deck.size) load()
        } catch (e: Exception) {
            Log.e("WordsModel", "reload_stats failed: $e")
        }
    }

    /** Classify a word and advance the deck. */
    fun mark(word: String, status: WordStatus) {
        vocab.update_status(word, language, status)
        advance(word)
    }

    /** Remember the skip for today and advance. */
    fun skip(word: String) {
        skips.record_skip(word, language)
        advance(word)
        // A skip changes no table, so the count is refreshed here.
        scope.launch { reload_stats() }
    }

    private fun advance(word: String) {
        // Move the queue past this item (skipped items before it drop off).
        val index = queue.drop(top_index).indexOfFirst { it.word == word }
        // The index is relative to top_index, so it is added on top of it. With top_index 2 and
        // the word third in the deck (index 2), top_index becomes 5. A word not found leaves the
        // position unchanged.
        if (index >= 0) top_index += index + 1
        fetch_context_for_upcoming()
    }

    fun fetch_context_for_upcoming() {
        // Fetch context for the visible cards that lack one.
        deck.forEach { item -> if (item.context == null) fetch_context_if_needed(item.word) }
    }

    private fun fetch_context_if_needed(word: String) {
        val db = UserDb.db ?: return
        val index = queue.indexOfFirst { it.word == word }
        // Skip words no longer in the queue or already holding a context.
        if (index < 0 || queue[index].context != null) return
        scope.launch {
            // A null or failed lookup leaves the queue untouched.
            val ctx = try {
                DbQueue.run { WordsQueries.context_sentence(db, word) }
            } catch (e: Exception) {
                null
            } ?: return@launch
            // Fill in the context on every matching item.
            queue = queue.map { item ->
                if (item.word == word) item.copy(context = ctx) else item
            }
        }
    }
}
