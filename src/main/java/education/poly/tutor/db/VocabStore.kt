/*
 * Keeps in-memory word-status maps for "zh" and "en", writes status changes to the SQLite `words`
 * table, and asks for that table to be synced. A write changes the cache at once, then upserts the
 * row in a coroutine, announces the `words` change and requests a sync. Every announcement that
 * includes `words`, including the one this class sends, makes the init collector call `reload`,
 * which rebuilds both maps from the stored rows. Each map change bumps `version`, so observers
 * know to read `lookups` again.
 */
package education.poly.tutor.db

import android.util.Log
import education.poly.tutor.textlayout.VocabStatusLookups
import education.poly.tutor.textlayout.WordStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Word-status cache + writes to SQLite + requests a sync of the `words`
 * table. A `StateFlow` counter lets consumers re-read `lookups` on each write.
 */
class VocabStore(
    private val get_db: () -> Database?,
    private val request_sync: suspend (List<String>) -> Unit,
) {
    /**
     * The Main.immediate dispatcher runs the map swaps in `reload` on the main thread.
     * SupervisorJob stops one failed child from cancelling the `tables_changed` collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /// Bumped on every change to the lookup maps.
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    var zh: Map<String, WordStatus> = emptyMap()
        private set
    var en: Map<String, WordStatus> = emptyMap()
        private set

    val lookups: VocabStatusLookups
        get() = VocabStatusLookups(zh, en)

    init {
        scope.launch {
            UserDb.tables_changed.collect { tables -> if ("words" in tables) reload() }
        }
    }

    /** Update cache synchronously + persist asynchronously to SQLite. */
    fun update_status(word: String, language: String, status: WordStatus) {
        // Any other language code skips the cache, but still bumps `version` and is written to the
        // database.
        when (language) {
            "zh" -> zh = zh + (word to status)
            "en" -> en = en + (word to status)
        }
        _version.value = _version.value + 1

        // With no database the change lives only in memory and a later `reload` cannot restore it.
        val db = get_db() ?: return
        scope.launch {
            val now = iso_now()
            try {
                DbQueue.run {
                    // A new row starts with views = 1 and created_at = now. An existing row keeps
                    // its views and created_at; only status and updated_at change, and dirty is
                    // set to 1.
                    db.execute(
                        """
                        INSERT INTO words (word, language, status, views, created_at, updated_at, dirty)
                        VALUES (?, ?, ?, 1, ?, ?, 1)
                        ON CONFLICT(word, language) DO UPDATE SET
                          status = excluded.status, updated_at = excluded.updated_at, dirty = 1
                        """.trimIndent(),
                        listOf<Any?>(word, language, status.raw, now, now),
                    )
                }
                // This triggers the init collector's `reload`, so the optimistic cache is replaced
                // by what was stored.
                UserDb.notify_tables_changed(setOf("words"))
                request_sync(listOf("words"))
            } catch (e: Exception) {
                Log.e("VocabStore", "update_status failed: $e")
            }
        }
    }

    suspend fun word_views(word: String, language: String): Int {
        val db = get_db() ?: return 0
        val rows = try {
            DbQueue.run {
                db.query(
                    "SELECT views FROM words WHERE word = ? AND language = ?",
                    listOf<Any?>(word, language),
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
        // Returns 0 when there is no database, the query fails, no row matches, or views is not a
        // Long.
        return (rows.firstOrNull()?.get("views") as? Long)?.toInt() ?: 0
    }

    /** Pull all word rows from SQLite into the in-memory lookup maps. */
    fun reload() {
        val db = get_db() ?: return
        scope.launch {
            try {
                val rows = DbQueue.run {
                    db.query("SELECT word, language, status FROM words")
                }
                val zhMap = mutableMapOf<String, WordStatus>()
                val enMap = mutableMapOf<String, WordStatus>()
                for (row in rows) {
                    // Rows with a missing field or an unknown status code are skipped rather than
                    // failing the reload.
                    val w = row["word"] as? String ?: continue
                    val lang = row["language"] as? String ?: continue
                    val raw = (row["status"] as? Long)?.toInt() ?: continue
                    val status = WordStatus.from_raw(raw) ?: continue
                    when (lang) {
                        "zh" -> zhMap[w] = status
                        "en" -> enMap[w] = status
                    }
                }
                // The maps are built first and swapped whole, so `lookups` never exposes a
                // half-filled map.
                zh = zhMap
                en = enMap
                _version.value = _version.value + 1
            } catch (e: Exception) {
                Log.e("VocabStore", "reload failed: $e")
            }
        }
    }
}
