/*
 * Reads and writes the local `texts` and `text_chapters` tables for two kinds of reading material:
 * CSV sets, where each language version of a set is its own `texts` row carrying csv_set_id and
 * csv_metadata, and the user's own texts, which have no csv_set_id and keep their chapters in
 * `text_chapters`. Every query runs inside DbQueue.run on the Database returned by get_db; a null
 * database makes reads return empty and writes return or throw. Inserts and updates set dirty = 1,
 * deletes write tombstones into `deletes`, and each write ends by calling
 * UserDb.notify_tables_changed and then request_sync. Companion helpers convert titles and chapter
 * lines to and from JSON strings.
 */
package education.poly.tutor.reader

import android.util.Log

import education.poly.tutor.db.Database
import education.poly.tutor.db.DbQueue
import education.poly.tutor.db.UserDb
import education.poly.tutor.db.iso_now

import java.io.IOException
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

// Built from the local `texts` table: each row with csv_set_id + csv_metadata
// is one version of a CSV set.
class TextsStore(
    private val get_db: () -> Database?,
    private val request_sync: suspend (List<String>) -> Unit,
) {
    /** A content lineage. [versions] are the rows for each language. */
    data class CsvSet(val set_id: String, val versions: List<VersionRow>) {
        /**
         * Matches by prefix, first on the row locale and then on the metadata locale, e.g. prefix
         * "de" finds a row with locale "de-AT"; with several matches the earliest in [versions]
         * wins.
         */
        fun version(locale_prefix: String): VersionRow? =
            versions.firstOrNull { it.locale.startsWith(locale_prefix) }
                ?: versions.firstOrNull { it.metadata.locale.startsWith(locale_prefix) }

        /** The oldest version row. */
        val canonical: VersionRow?
            get() = versions.minByOrNull { it.created_at }

        /**
         * ISO timestamps compare correctly as strings, so maxOrNull picks the latest; null when no
         * version has been read.
         */
        val newest_read_at: String?
            get() = versions.mapNotNull { it.read_at }.maxOrNull()

        /**
         * Only the first two characters of [learning] are used, so "es-MX" looks for an "es"
         * version. If the chosen row's metadata has exactly one book with a non-empty title, that
         * title is used; otherwise the metadata title, and if there is no row at all, the set id.
         */
        fun title(learning: String): String {
            val row = version(learning.take(2)) ?: canonical
            val books = row?.metadata?.books
            if (books != null && books.size == 1 && books[0].title.isNotEmpty()) return books[0].title
            return row?.metadata?.title ?: set_id
        }
    }

    /**
     * One `texts` row of a set; in csv_sets [locale] is copied from the decoded metadata.
     */
    data class VersionRow(
        val id: String, // texts.id
        val locale: String,
        val created_at: String,
        val read_at: String?,
        val metadata: CsvVersionMetadata,
    )

    // Every text that belongs to a lineage, grouped by set and sorted by the
    // most recent read or creation time, newest first. Rows with
    // no/undecodable metadata are skipped.
    suspend fun csv_sets(): List<CsvSet> {
        /**
         * A missing database yields an empty list, the same result as a table with no sets.
         */
        val db = get_db() ?: return emptyList()
        return try {
            // Ascending created_at means each set's versions end up in creation order, and the
            // linked map keeps sets in order of their first version before the final sort.
            val rows = DbQueue.run {
                db.query("""
          SELECT id, csv_set_id, csv_metadata, created_at, read_at
          FROM texts
          WHERE csv_set_id IS NOT NULL AND csv_metadata IS NOT NULL
          ORDER BY created_at ASC
          """.trimIndent())
            }
            val by_set_id = linkedMapOf<String, MutableList<VersionRow>>()
            for (r in rows) {
                val id = r["id"] as? String ?: continue
                val set_id = r["csv_set_id"] as? String ?: continue
                val meta_json = r["csv_metadata"] as? String ?: continue
                // Metadata that fails to parse drops just that row, not the whole set.
                val metadata = runCatching { CsvCatalog.parse_metadata(meta_json) }.getOrNull() ?: continue
                // A missing created_at becomes "", which sorts before every real timestamp.
                by_set_id.getOrPut(set_id) { mutableListOf() }.add(VersionRow(
                    id,
                    metadata.locale,
                    r["created_at"] as? String ?: "",
                    r["read_at"] as? String,
                    metadata,
                ))
            }
            // Sets sort newest first by sort_key; the sort is stable, so ties keep the order of
            // their first creation.
            by_set_id.map { (set_id, versions) -> CsvSet(set_id, versions) }
                .sortedByDescending { sort_key(it) }
        } catch (e: Exception) {
            // Any failure is logged and reported as no sets at all.
            Log.w("TextsStore", "csv_sets failed: $e")
            emptyList()
        }
    }

    // The later of the set's newest read time and its newest creation time.
    private fun sort_key(set: CsvSet): String =
        maxOf(set.newest_read_at ?: "", set.versions.maxOfOrNull { it.created_at } ?: "")

    /**
     * Rebuilds every set from the database on each call to find one.
     */
    suspend fun set_by_id(set_id: String): CsvSet? = csv_sets().find { it.set_id == set_id }

    // One `texts` row per version; an existing row for the same version gets
    // its metadata refreshed instead.
    suspend fun add_set(metadatas: List<CsvVersionMetadata>) {
        // Unlike most writes here, a missing database throws, so callers such as add_published_set
        // see the failure.
        val db = get_db() ?: throw IOException("db closed")
        // Existing rows are looked up in this single snapshot taken before the loop.
        val existing = csv_sets()
        for (metadata in metadatas) {
            // Metadata without a set id or version id is skipped without error.
            val set_id = metadata.set_id ?: continue
            val version_id = metadata.version_id ?: continue
            val meta_json = CsvCatalog.encode_metadata(metadata)
            val now = iso_now()
            // A version counts as existing when its set id matches and its metadata version_id
            // matches; otherwise a new row is inserted.
            val row = existing.find { it.set_id == set_id }
                ?.versions?.find { it.metadata.version_id == version_id }
            DbQueue.run {
                if (row != null) {
                    db.execute(
                        "UPDATE texts SET csv_metadata = ?, updated_at = ?, dirty = 1 WHERE id = ?",
                        listOf(meta_json, now, row.id),
                    )
                } else {
                    // The row title is a JSON object keyed by the metadata locale, e.g. {"de":
                    // "Title"}.
                    val title = JSONObject().put(metadata.locale, metadata.title).toString()
                    val id = UUID.randomUUID().toString().lowercase()
                    db.execute("""
            INSERT INTO texts (id, title, csv_set_id, csv_metadata, created_at, updated_at, dirty)
            VALUES (?, ?, ?, ?, ?, ?, 1)
            """.trimIndent(), listOf(id, title, set_id, meta_json, now, now))
                }
            }
        }
        // Notification and sync run once after the loop, even if every metadata entry was skipped.
        UserDb.notify_tables_changed(setOf("texts"))
        request_sync(listOf("texts"))
    }

    // Downloads a published set's metadata for every version, adds it, then warms its first
    // chapter's audio in the background.
    suspend fun add_published_set(entry: PublishedSetEntry) {
        // Fetches run one after another; if any fetch throws, nothing is added or warmed.
        val metadata = entry.versions.map { CsvCatalog.fetch_metadata(it.metadata_url) }
        add_set(metadata)
        // Warming starts only after the rows are written.
        AutoWarm.warm_added_set(metadata)
    }

    suspend fun delete_set(set: CsvSet) {
        val db = get_db() ?: return
        try {
            // Tombstone every version.
            DbQueue.run {
                // All tombstones go in one queue job; the `texts` rows themselves are not removed
                // here.
                for (v in set.versions) {
                    db.execute(
                        "INSERT OR REPLACE INTO deletes (table_name, id) VALUES ('texts', ?)",
                        listOf(v.id),
                    )
                }
            }
            // Cached audio warming and set files are cleared after the tombstones are written; a
            // failure anywhere is only logged.
            AutoWarm.cancel(set.set_id)
            CsvFiles.delete_set_cache(set.set_id)
            // Erase its remembered reading position too.
            ReaderProgressStore.delete(set.set_id)
            UserDb.notify_tables_changed(setOf("texts"))
            request_sync(listOf("texts"))
        } catch (e: Exception) {
            Log.w("TextsStore", "delete_set failed: $e")
        }
    }

    // Marks one text row as read now and queues a sync.
    suspend fun stamp_read(text_id: String) {
        // Returns quietly without a database, so a read stamp can be lost.
        val db = get_db() ?: return
        val now = iso_now()
        try {
            DbQueue.run {
                db.execute(
                    "UPDATE texts SET read_at = ?, updated_at = ?, dirty = 1 WHERE id = ?",
                    listOf(now, now, text_id),
                )
            }
            UserDb.notify_tables_changed(setOf("texts"))
            request_sync(listOf("texts"))
        } catch (e: Exception) {
            Log.w("TextsStore", "stamp_read failed: $e")
        }
    }

    // ── Own texts: rows without a csv_set_id, whose titles are stored as
    //    string-valued JSON dictionaries {"<lang>": value} ────────────────
    data class OwnChapter(
        val id: String,
        val title: Map<String, String>,
        val language: String, // the chapter's learning language
        val read_at: String?,
        val lines: List<Map<String, Any?>>, // decoded lines
    )

    /**
     * Summary of one user-written text; [chapter_count] comes from a subquery over
     * `text_chapters`.
     */
    data class OwnText(
        val id: String,
        val title: Map<String, String>,
        val read_at: String?,
        val created_at: String,
        val chapter_count: Int,
    ) {
        /** This user's title: their mother language's entry, else the
         *  learning language's, else any entry, else [fallback]. */
        fun display_title(mother: String?, learning: String, fallback: String = "—"): String =
            title[mother ?: ""] ?: title[learning] ?: title.values.firstOrNull() ?: fallback
    }

    /**
     * Newest first by read time, or by creation time for texts never read.
     */
    suspend fun own_texts(): List<OwnText> {
        val db = get_db() ?: return emptyList()
        return try {
            DbQueue.run {
                db.query("""
          SELECT t.id, t.title, t.read_at, t.created_at,
                 (SELECT COUNT(*) FROM text_chapters c WHERE c.text_id = t.id) AS chapter_count
          FROM texts t
          WHERE t.csv_set_id IS NULL
          ORDER BY COALESCE(t.read_at, t.created_at) DESC
          """.trimIndent())
            }.mapNotNull { r ->
                val id = r["id"] as? String ?: return@mapNotNull null
                // A title that is missing or not valid JSON gives an empty map, so display_title
                // falls back.
                OwnText(
                    id,
                    decode_multistring(r["title"] as? String),
                    r["read_at"] as? String,
                    r["created_at"] as? String ?: "",
                    ((r["chapter_count"] as? Long) ?: 0L).toInt(),
                )
            }
        } catch (e: Exception) {
            Log.w("TextsStore", "own_texts failed: $e")
            emptyList()
        }
    }

    /**
     * Chapters of one text in creation order; a failure is logged and yields an empty list.
     */
    suspend fun own_chapters(text_id: String): List<OwnChapter> {
        val db = get_db() ?: return emptyList()
        return try {
            DbQueue.run {
                db.query("""
          SELECT id, title, language, read_at, lines
          FROM text_chapters
          WHERE text_id = ?
          ORDER BY created_at ASC
          """.trimIndent(), listOf(text_id))
            }.mapNotNull { r ->
                val id = r["id"] as? String ?: return@mapNotNull null
                OwnChapter(
                    id,
                    decode_multistring(r["title"] as? String),
                    r["language"] as? String ?: "",
                    r["read_at"] as? String,
                    decode_lines(r["lines"] as? String),
                )
            }
        } catch (e: Exception) {
            Log.w("TextsStore", "own_chapters failed: $e")
            emptyList()
        }
    }

    // Create a user text and its first (written) chapter in one db-queue job.
    // Returns the new text id. The title is stored under `mother`.
    suspend fun create_text_with_chapter(
        title: String,
        lines: List<Map<String, Any?>>,
        learning: String,
        mother: String,
    ): String {
        // Throws without a database because the caller needs the new id.
        val db = get_db() ?: throw IOException("db closed")
        val text_id = UUID.randomUUID().toString().lowercase()
        val chapter_id = UUID.randomUUID().toString().lowercase()
        val now = iso_now()
        // The same JSON title, keyed by [mother], is written to both the text and its first
        // chapter, e.g. {"en": "My story"}.
        val title_json = JSONObject().put(mother, title.trim()).toString()
        val lines_json = encode_lines(lines)
        // Both inserts share one queue job, so the chapter is written right after the text that
        // owns it.
        DbQueue.run {
            db.execute("""
        INSERT INTO texts (id, title, created_at, updated_at, dirty)
        VALUES (?, ?, ?, ?, 1)
        """.trimIndent(), listOf(text_id, title_json, now, now))
            // The first chapter is always of type 'written' and records [learning] as its
            // language.
            db.execute("""
        INSERT INTO text_chapters (id, type, title, language, text_id, lines, created_at, updated_at, dirty)
        VALUES (?, 'written', ?, ?, ?, ?, ?, ?, 1)
        """.trimIndent(), listOf(chapter_id, title_json, learning, text_id, lines_json, now, now))
        }
        UserDb.notify_tables_changed(setOf("texts", "text_chapters"))
        // Sync is requested with "texts" only, the same list every write here passes.
        request_sync(listOf("texts"))
        return text_id
    }

    /**
     * Replaces all of a chapter's lines with the encoded list; errors are logged, not thrown.
     */
    suspend fun update_chapter_lines(chapter_id: String, lines: List<Map<String, Any?>>) {
        val db = get_db() ?: return
        try {
            val lines_json = encode_lines(lines)
            val now = iso_now()
            DbQueue.run {
                db.execute(
                    "UPDATE text_chapters SET lines = ?, updated_at = ?, dirty = 1 WHERE id = ?",
                    listOf(lines_json, now, chapter_id),
                )
            }
            UserDb.notify_tables_changed(setOf("text_chapters"))
            request_sync(listOf("texts"))
        } catch (e: Exception) {
            Log.w("TextsStore", "update_chapter_lines failed: $e")
        }
    }

    // Stamps the chapter read now and, when a parent text id is given, the
    // parent text too.
    suspend fun stamp_chapter_read(chapter_id: String, text_id: String?) {
        val db = get_db() ?: return
        val now = iso_now()
        try {
            DbQueue.run {
                db.execute(
                    "UPDATE text_chapters SET read_at = ?, updated_at = ?, dirty = 1 WHERE id = ?",
                    listOf(now, now, chapter_id),
                )
                // The parent text is stamped with the same instant so both rows sort together.
                if (text_id != null) {
                    db.execute(
                        "UPDATE texts SET read_at = ?, updated_at = ?, dirty = 1 WHERE id = ?",
                        listOf(now, now, text_id),
                    )
                }
            }
            UserDb.notify_tables_changed(setOf("texts", "text_chapters"))
            request_sync(listOf("texts"))
        } catch (e: Exception) {
            Log.w("TextsStore", "stamp_chapter_read failed: $e")
        }
    }

    // Delete an own text by writing its tombstone into `deletes`.
    suspend fun delete_own_text(text_id: String) {
        // Only the text's id gets a tombstone; its chapters get none here, though both tables are
        // reported as changed.
        val db = get_db() ?: return
        try {
            DbQueue.run {
                db.execute(
                    "INSERT OR REPLACE INTO deletes (table_name, id) VALUES ('texts', ?)",
                    listOf(text_id),
                )
            }
            UserDb.notify_tables_changed(setOf("texts", "text_chapters"))
            request_sync(listOf("texts"))
        } catch (e: Exception) {
            Log.w("TextsStore", "delete_own_text failed: $e")
        }
    }

    companion object {
        // String-valued JSON dictionary → map (own-text title / chapter title).
        private fun decode_multistring(json: String?): Map<String, String> {
            // A null column gives an empty map.
            if (json == null) return emptyMap()
            return try {
                val obj = JSONObject(json)
                // Entries whose value is not a string are dropped, e.g. {"de":"Haus","n":3}
                // becomes {"de":"Haus"}.
                obj.keys().asSequence()
                    .mapNotNull { key -> (obj.opt(key) as? String)?.let { key to it } }
                    .toMap()
            } catch (e: Exception) {
                // Malformed JSON gives an empty map rather than an error.
                emptyMap()
            }
        }

        // JSON array of objects → list of maps; non-object entries are
        // skipped and nested values are kept as-is.
        fun decode_lines(json: String?): List<Map<String, Any?>> {
            if (json == null) return emptyList()
            return try {
                val arr = JSONArray(json)
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                    // JSON null becomes Kotlin null; nested objects and arrays stay as JSONObject
                    // or JSONArray values.
                    obj.keys().asSequence().associateWith { key ->
                        if (obj.isNull(key)) null else obj.opt(key)
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON yields no lines at all, never a partial list.
                emptyList()
            }
        }

        /**
         * Encodes each map as one object in a JSON array, the format decode_lines reads back.
         */
        fun encode_lines(lines: List<Map<String, Any?>>): String {
            val arr = JSONArray()
            for (line in lines) {
                val obj = JSONObject()
                // Null values are written as JSON null so the key survives, and decode_lines turns
                // it back into null.
                for ((key, value) in line) obj.put(key, value ?: JSONObject.NULL)
                arr.put(obj)
            }
            return arr.toString()
        }
    }
}
