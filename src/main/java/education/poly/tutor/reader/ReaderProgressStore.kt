/*
 * Stores one progress record per story set as a JSON string in a private SharedPreferences file
 * and converts it to and from ReaderProgress. Until prepare runs, load returns a default
 * ReaderProgress and save and delete do nothing.
 */
package education.poly.tutor.reader

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Persists reading position + per-chapter progress, keyed by story set.
 *
 * Shape: { "book_index": int, "chapter": int, "chapters": { "<n>": {"furthest_line": int,
 *          "line_count": int, "read": bool}, ... } }
 */
object ReaderProgressStore {
    /**
     * Stays null until prepare runs; later prepare calls keep the first instance.
     */
    private var prefs: SharedPreferences? = null

    fun prepare(context: Context) {
        if (prefs == null) prefs = context.applicationContext
            .getSharedPreferences("reader_progress", Context.MODE_PRIVATE)
    }

    fun key(set_id: String) = "reader_progress_$set_id"

    fun load(set_id: String): ReaderProgress {
        // A missing key, like an unprepared store, yields a default ReaderProgress.
        val raw = prefs?.getString(key(set_id), null) ?: return ReaderProgress()
        return try {
            val o = JSONObject(raw)
            val chapters = mutableMapOf<String, ReaderProgress.Chapter>()
            val map = o.optJSONObject("chapters") ?: JSONObject()
            for (ck in map.keys()) {
                // Entries that are not JSON objects are skipped; missing fields inside an entry
                // read as 0 or false.
                val c = map.optJSONObject(ck) ?: continue
                chapters[ck] = ReaderProgress.Chapter(
                    furthest_line = c.optInt("furthest_line"),
                    line_count = c.optInt("line_count"),
                    read = c.optBoolean("read"),
                )
            }
            // Absent book_index or chapter fields default to 1.
            ReaderProgress(
                book_index = o.optInt("book_index", 1),
                chapter = o.optInt("chapter", 1),
                chapters = chapters,
            )
        } catch (_: Exception) {
            // Text that is not valid JSON falls back to a default record instead of throwing to
            // the caller.
            ReaderProgress()
        }
    }

    fun save(set_id: String, progress: ReaderProgress) {
        val o = JSONObject()
        o.put("book_index", progress.book_index)
        o.put("chapter", progress.chapter)
        val c = JSONObject()
        for ((ck, st) in progress.chapters) {
            val co = JSONObject()
            co.put("furthest_line", st.furthest_line)
            co.put("line_count", st.line_count)
            co.put("read", st.read)
            c.put(ck, co)
        }
        o.put("chapters", c)
        // apply writes in the background, and each save replaces the set's whole record.
        prefs?.edit()?.putString(key(set_id), o.toString())?.apply()
    }

    fun delete(set_id: String) {
        prefs?.edit()?.remove(key(set_id))?.apply()
    }
}
