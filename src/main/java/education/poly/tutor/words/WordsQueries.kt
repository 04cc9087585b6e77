package education.poly.tutor.words

import education.poly.tutor.chat.ChatStore
import education.poly.tutor.db.Database
import education.poly.tutor.db.Json
import education.poly.tutor.db.iso_string
import education.poly.tutor.textlayout.WordStatus
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read-only queries over the words table.
 */
object WordsQueries {

    /** Vocabulary counts by status. */
    data class VocabCounts(
        val known: Int = 0,
        val pronunciation: Int = 0,
        val tone: Int = 0,
        val unknown: Int = 0,
        val total: Int = 0,
        /** Unknown words updated since local midnight. */
        val today_encountered: Int = 0,
    )

    /**
     * Counts words by status, plus today's count of unknown words. Rows with
     * an unrecognised status still count towards the total; wordlist rows
     * are left out entirely.
     */
    fun counts(db: Database, language: String, now: ZonedDateTime = ZonedDateTime.now()): VocabCounts {
        var known = 0; var pronunciation = 0; var tone = 0; var unknown = 0
        var total = 0; var today_encountered = 0
        /**
         * updated_at is compared as text against the ISO string, so this holds only while stored
         * values use the same format iso_string produces.
         */
        val rows = db.query(
            "SELECT status, COUNT(*) AS count,\n" +
                "  SUM(CASE WHEN updated_at >= ? THEN 1 ELSE 0 END) AS today_count\n" +
                "FROM words WHERE language = ? GROUP BY status",
            listOf<Any?>(local_day_start_iso(now), language),
        )
        for (row in rows) {
            // Rows with a non-integer status or count are skipped and do not reach the total.
            val raw = (row["status"] as? Long)?.toInt() ?: continue
            val count = (row["count"] as? Long)?.toInt() ?: continue
            val status = WordStatus.from_raw(raw)
            // Wordlist rows are left out before the total is added, so they never count.
            if (status == WordStatus.wordlist) continue
            total += count
            when (status) {
                // GROUP BY status yields at most one row per status, so plain assignment is enough
                // here.
                WordStatus.known -> known = count
                WordStatus.pronunciation -> pronunciation = count
                WordStatus.tone -> tone = count
                WordStatus.unknown -> {
                    unknown = count
                    // today_count is read only from the unknown row; other statuses' today counts
                    // are ignored.
                    today_encountered = (row["today_count"] as? Long)?.toInt() ?: 0
                }
                else -> {}
            }
        }
        return VocabCounts(known, pronunciation, tone, unknown, total, today_encountered)
    }

    /** One growth-curve point. */
    data class GrowthDay(
        val label: String,
        val count: Int,
    )

    /**
     * Newly-known words per day over the last 30 days, gap-filled to a full
     * date series (days without rows count 0).
     */
    fun growth_days(db: Database, language: String, now: ZonedDateTime = ZonedDateTime.now()): List<GrowthDay> {
        /**
         * One offset, taken at `now`, is applied to every day in the window.
         */
        val offset = local_offset_modifier(now.toInstant(), now.zone)
        val rows = db.query(
            "SELECT date(updated_at, ?) AS day, COUNT(*) AS count\n" +
                "FROM words\n" +
                "WHERE language = ? AND status = ? AND date(updated_at, ?) >= date('now', ?, '-29 days')\n" +
                "GROUP BY day",
            listOf<Any?>(
                offset,
                language, WordStatus.known.raw,
                offset,
                offset,
            ),
        )
        val byDate = mutableMapOf<String, Int>()
        for (row in rows) {
            val day = row["day"] as? String ?: continue
            byDate[day] = (row["count"] as? Long)?.toInt() ?: continue
        }
        /**
         * 29 downTo 0 gives 30 entries, oldest first, with today last.
         */
        return (29 downTo 0).map { i ->
            val d = now.toLocalDate().minusDays(i.toLong())
            // The key must match SQLite's date() output, e.g. 2024-03-07. The label for that day
            // is "3/7", without padding.
            val iso = "%04d-%02d-%02d".format(d.year, d.monthValue, d.dayOfMonth)
            GrowthDay(label = "${d.monthValue}/${d.dayOfMonth}", count = byDate[iso] ?: 0)
        }
    }

    /** One queue entry. */
    data class DeckWord(
        val word: String,
        val views: Int,
    )

    /**
     * Unknown words ranked by views desc, most recently updated first on ties.
     */
    fun deck_queue(db: Database, language: String, skipped: Set<String> = emptySet(), limit: Int = 20): List<DeckWord> {
        /**
         * views > 0 leaves never-viewed words out of the queue; so do today's skips.
         */
        return db.query(
            "SELECT word, views FROM words\n" +
                "WHERE language = ? AND status = ? AND views > 0 AND word NOT IN (${skipped.joinToString(",") { "?" }})\n" +
                "ORDER BY views DESC, updated_at DESC LIMIT ?",
            listOf<Any?>(language, WordStatus.unknown.raw) + skipped + limit,
        ).mapNotNull { row ->
            DeckWord(
                word = row["word"] as? String ?: return@mapNotNull null,
                views = (row["views"] as? Long)?.toInt() ?: 0,
            )
        }
    }

    /** Number of unknown words that have been viewed at least once, less today's skips. */
    fun deck_remaining(db: Database, language: String, skipped: Set<String> = emptySet()): Int {
        // COUNT(*) always returns one row, so the fallback to 0 covers only an unreadable value.
        val row = db.query(
            "SELECT COUNT(*) AS n FROM words WHERE language = ? AND status = ? AND views > 0" +
                " AND word NOT IN (${skipped.joinToString(",") { "?" }})",
            listOf<Any?>(language, WordStatus.unknown.raw) + skipped,
        ).firstOrNull() ?: return 0
        return (row["n"] as? Long)?.toInt() ?: 0
    }

    /**
     * First line of the newest assistant message containing `word` (found via
     * LIKE, then matched line by line in application code).
     */
    fun context_sentence(db: Database, word: String): String? {
        // LIKE runs over the whole JSON text of the message, so it can also hit keys or other
        // fields. Only the newest hit is checked line by line, and if none of its lines contain
        // the word the result is null, even when an older message would match.
        val row = db.query(
            "SELECT lines FROM chat_messages\n" +
                "WHERE role = 'assistant' AND lines LIKE '%' || ? || '%' ESCAPE '\\'\n" +
                "ORDER BY created_at DESC LIMIT 1",
            listOf(escape_like(word)),
        ).firstOrNull()
        val raw = row?.get("lines") as? String ?: return null
        val lines = try {
            // Malformed JSON yields null rather than an error.
            JSONArray(raw)
        } catch (_: Exception) {
            return null
        }
        for (i in 0 until lines.length()) {
            val line = lines.optJSONObject(i) ?: continue
            val text = locale_text(line) ?: continue
            // This check is case-sensitive. SQLite's LIKE ignores ASCII case, so a LIKE hit can
            // still fail here.
            if (text.contains(word)) return text
        }
        return null
    }

    /** One browser / shelf entry. */
    data class BrowseRow(
        val word: String,
        val status: WordStatus,
        val views: Int,
        val updated_at: String,
        val is_mine: Boolean = true,
    )

    /** Shelf / browser tabs. */
    enum class BrowseTab { recent, most_seen, pronunciation, tone, known }

    /**
     * Search (substring) or tab browse. A non-empty `search` overrides the tab.
     */
    fun browse(
        db: Database,
        language: String,
        tab: BrowseTab,
        search: String,
        limit: Int = 50,
        offset: Int = 0,
    ): List<BrowseRow> {
        val sql: String
        val p: List<Any?>
        // A search ignores status, so it returns words of any status, ordered by views only.
        if (search.isNotEmpty()) {
            sql = "SELECT word, status, views, updated_at FROM words\n" +
                "WHERE language = ? AND word LIKE '%' || ? || '%' ESCAPE '\\'\n" +
                "ORDER BY views DESC LIMIT ? OFFSET ?"
            p = listOf(language, escape_like(search), limit, offset)
        } else {
            val (status, order) = when (tab) {
                BrowseTab.recent -> WordStatus.unknown to "updated_at DESC"
                BrowseTab.most_seen -> WordStatus.unknown to "views DESC"
                BrowseTab.pronunciation -> WordStatus.pronunciation to "updated_at DESC"
                BrowseTab.tone -> WordStatus.tone to "updated_at DESC"
                BrowseTab.known -> WordStatus.known to "updated_at DESC"
            }
            // $order only ever comes from the fixed strings above, never from caller input.
            sql = "SELECT word, status, views, updated_at FROM words WHERE language = ? AND status = ? ORDER BY $order LIMIT ? OFFSET ?"
            p = listOf(language, status.raw, limit, offset)
        }
        return db.query(sql, p).mapNotNull { row ->
            val status = WordStatus.from_raw((row["status"] as? Long)?.toInt() ?: return@mapNotNull null)
                ?: return@mapNotNull null
            BrowseRow(
                word = row["word"] as? String ?: return@mapNotNull null,
                status = status,
                views = (row["views"] as? Long)?.toInt() ?: 0,
                updated_at = row["updated_at"] as? String ?: "",
            )
        }
    }

    /**
     * Words for a shelf: either today's unknown words, or the words of the
     * given browse tab.
     */
    fun shelf(
        db: Database,
        language: String,
        tab: BrowseTab,
        /** When true, return only unknown words updated since local midnight,
         *  newest first. Independent of `tab`. */
        today_only: Boolean = false,
        limit: Int = 12,
        now: ZonedDateTime = ZonedDateTime.now(),
    ): List<String> {
        if (today_only) {
            return db.query(
                "SELECT word FROM words WHERE language = ? AND status = ? AND updated_at >= ? ORDER BY updated_at DESC LIMIT ?",
                listOf<Any?>(language, WordStatus.unknown.raw, local_day_start_iso(now), limit),
            ).mapNotNull { it["word"] as? String }
        }
        // An empty search makes browse use the tab.
        return browse(db, language, tab, "", limit, 0).map { it.word }
    }

    /** Words currently in pronunciation or tone coaching, newest first. */
    fun practicing(db: Database, language: String, limit: Int = 12): List<String> {
        return db.query(
            "SELECT word FROM words WHERE language = ? AND status IN (?, ?) ORDER BY updated_at DESC LIMIT ?",
            listOf<Any?>(
                language,
                WordStatus.pronunciation.raw, WordStatus.tone.raw, limit,
            ),
        ).mapNotNull { it["word"] as? String }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    /** Start of the local day containing `now`, as an ISO string. */
    fun local_day_start_iso(now: ZonedDateTime = ZonedDateTime.now()): String =
        iso_string(now.toLocalDate().atStartOfDay(now.zone).toInstant())

    /** UTC offset of `zone` at `now` as SQLite's date() modifier. */
    fun local_offset_modifier(
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Integer division drops leftover seconds. For example, UTC+8 gives "+480 minutes",
        // UTC-5:30 gives "-330 minutes", and UTC gives "+0 minutes".
        val minutes = zone.rules.getOffset(now).totalSeconds / 60
        val sign = if (minutes >= 0) "+" else "-"
        return "$sign${kotlin.math.abs(minutes)} minutes"
    }

    /** Escape LIKE wildcards so a search like "100%" matches literally
     * (paired with `ESCAPE '\'` in the query). */
    fun escape_like(value: String): String =
        buildString {
            for (c in value) {
                // The backslash is escaped too because it is the ESCAPE character. For example,
                // a_b% becomes a\_b\%.
                if (c == '%' || c == '\\' || c == '_') append('\\')
                append(c)
            }
        }

    /** A line's locale text. */
    fun locale_text(line: JSONObject): String? =
        (Json.to_plain(line) as? Map<String, Any>)
            ?.let { ChatStore.locale_text(it) }
}
