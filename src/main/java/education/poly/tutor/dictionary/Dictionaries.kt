/*
 * Serves Chinese and English dictionary lookups from an optional bundled database, keeping results
 * in main-thread caches so views can read them synchronously. A cache miss records the word in a
 * pending set and schedules a debounced top-up; the top-up calls prefetch, which runs batched IN
 * queries on a single-thread queue, writes results into the caches on the main thread and then
 * bumps version. The constructor starts two jobs on that queue: one opens the pinyin side index
 * and one loads the segmentation frequency map, which is published on the main thread. Headword
 * search uses LIKE passes over the bundled database, then the side index.
 */
package education.poly.tutor.dictionary

import android.content.Context
import android.util.Log
import education.poly.tutor.db.Database
import java.io.File
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Offline dictionaries: Chinese (Traditional→Simplified→English, with variant fallback)
 * and English. Sync in-memory caches + async prefetch, so views render
 * from the caches after a bump of `version`.
 */
class Dictionaries(db_path: String?, side_index_path: String? = null) {

    /**
     * Set while a top-up coroutine is waiting out its delay, so a burst of misses schedules a
     * single top-up.
     */
    private var topup_scheduled = false

    /**
     * Null when no path is given or construction throws; every lookup path checks it and then
     * yields empty or null results.
     */
    internal val db: Database? = db_path?.let {
        try { Database(it, true) } catch (e: Exception) { Log.e("Dictionaries", "open failed: $it", e); null }
    } ?: run { Log.w("Dictionaries", "bundled dictionaries.db not available"); null }

    /** Pinyin side index (pinyin-search.db), opened or built on the dictionary queue. */
    private var pinyin_db: Database? = null

    /** Word → frequency used for segmentation, and the sum of all frequencies. */
    private var segmentation_map: Map<String, Double> = emptyMap()
    /**
     * Each row of the segmentation query is added here, so a word returned by several rows is
     * counted once per row while the map keeps only its last value.
     */
    private var total_frequency: Double = 0.0
    /**
     * Bumped by the segmentation load and by each top-up, but not by a direct call to prefetch.
     */
    private val version_state = MutableStateFlow(0) // bumped when caches gain entries or the segmentation map loads
    val version: StateFlow<Int> get() = version_state
    /** True once the in-memory segmentation map is loaded. */
    private val segmentation_ready_state = MutableStateFlow(false)
    val segmentation_ready: StateFlow<Boolean> get() = segmentation_ready_state

    /**
     * A single thread, so all database work and the entry pools are serialized without locks.
     */
    private val queue = Executors.newSingleThreadExecutor { r -> Thread(r, "tutor.dict") }.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate skips
     * redispatch when the caller is already on the main thread.
     */
    private val main_scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // caches (touched only on the main thread via the public sync API)
    internal val zh_cache = HashMap<String, ZhLookupResult?>()
    internal val en_cache = HashMap<String, EnLookupResult?>()
    /**
     * Sets drop duplicate misses within one debounce window and keep their insertion order.
     */
    private val zh_pending = LinkedHashSet<String>()
    private val en_pending = LinkedHashSet<String>()
    /**
     * Entries are reused across fetches, so every row for the same headword shares one object.
     */
    private val zh_entry_pool = HashMap<String, ZhDictEntry>()
    private val en_entry_pool = HashMap<String, EnDictEntry>()

    /**
     * Both jobs go to the single-thread queue, so the segmentation load runs only after the pinyin
     * job has started there.
     */
    init {
        if (db != null && side_index_path != null) {
            main_scope.launch(queue) {
                // Until this assignment completes, search_headwords skips its pinyin pass.
                pinyin_db = PinyinIndex.open_or_build(db, side_index_path)
            }
        }
        load_segmentation_map()
    }

    // -- Synchronous caches (the views read these; a miss returns null + schedules a prefetch) --

    /** Returns the cached result, or null (and queues a prefetch that bumps version). */
    fun zh_look_up_cached(word: String): ZhLookupResult? {
        // A cached null is returned as is, so a known miss is never fetched again.
        if (zh_cache.containsKey(word)) return zh_cache[word]
        zh_pending.add(word)
        schedule_topup()
        return null
    }

    /** Cached English lookup; same miss semantics as [zh_look_up_cached]. */
    fun en_look_up_cached(word: String): EnLookupResult? {
        // Keys are lowercased so "Apple" and "apple" share one cache slot and one fetch.
        val key = word.lowercase()
        if (en_cache.containsKey(key)) return en_cache[key]
        en_pending.add(key)
        schedule_topup()
        return null
    }

    /** True only for a direct dictionary entry (not morphology fallback). */
    fun en_has(word: String): Boolean {
        val key = word.lowercase()
        // Cached misses and non-direct results both give false.
        if (en_cache.containsKey(key)) return en_cache[key]?.source == EnLookupSource.direct
        en_pending.add(key)
        schedule_topup()
        // False while the word is pending; a later version bump may make it true.
        return false
    }

    /** Async warm of many words into the caches. */
    suspend fun prefetch(zh_words: List<String> = emptyList(), en_words: List<String> = emptyList()) {
        // Cache reads and writes stay on the main thread, as the synchronous API requires.
        withContext(Dispatchers.Main.immediate) {
            val zh_missing = zh_words.toSet().filter { !zh_cache.containsKey(it) }
            val en_missing = en_words.map { it.lowercase() }.toSet().filter { !en_cache.containsKey(it) }
            if (zh_missing.isEmpty() && en_missing.isEmpty()) return@withContext
            // Without a database, every missing word is cached as not found, so it is not queued
            // again.
            val bundled = db ?: run {
                zh_missing.forEach { zh_cache[it] = null }; en_missing.forEach { en_cache[it] = null }; return@withContext
            }
            // Both languages are fetched in one hop to the queue, and the results come back here
            // for the writes.
            val (zh_results, en_results) = withContext(queue) {
                fetch_zh(bundled, zh_missing) to fetch_en(bundled, en_missing)
            }
            zh_cache.putAll(zh_results)
            en_cache.putAll(en_results)
        }
    }

    /** Headword search: prefix then substring LIKE over the bundled db, then the pinyin side index. */
    suspend fun search_headwords(query: String, language: String, limit: Int = 50): List<String> {
        // Blank queries and a missing database both return an empty list without touching the
        // queue.
        val trimmed = query.trim()
        val bundled = db
        if (trimmed.isEmpty() || bundled == null) return emptyList()
        val esc = escape_like(trimmed.lowercase())
        // Only Chinese searches try the pinyin fallback.
        val pinyin_query = if (language == "zh") normalize_pinyin_query(trimmed) else null
        return withContext(queue) {
            val out = LinkedHashSet<String>()
            val ordered = ArrayList<String>()
            // The prefix pass runs first so its hits rank above substring hits. The substring pass
            // returns those rows again, and out drops the duplicates.
            for (pattern in listOf("$esc%", "%$esc%")) {
                if (ordered.size >= limit) break
                // Chinese hits are ordered by entry frequency, English hits by length and then
                // alphabetically.
                val sql = if (language == "zh")
                    "SELECT k.key AS word FROM zh_keys k JOIN zh_entries e ON e.id = k.entry_id\nWHERE k.key LIKE ? ESCAPE '\\'\nORDER BY e.frequency DESC LIMIT ?"
                else
                    "SELECT word FROM en_entries WHERE word LIKE ? ESCAPE '\\'\nORDER BY length(word), word LIMIT ?"
                @Suppress("TooGenericExceptionCaught")
                val rows = try { bundled.query(sql, listOf(pattern, limit)) } catch (e: Exception) { emptyList() }
                for (row in rows) {
                    val w = row["word"] as? String ?: continue
                    // With limit 2 and prefix rows [a, ab], the loop stops after ab and the check
                    // at the top skips the substring pass.
                    if (out.add(w)) { ordered.add(w); if (ordered.size >= limit) break }
                }
            }
            val sidx = pinyin_db
            // Runs only for a usable pinyin query, when there is room left and the side index is
            // open.
            if (pinyin_query != null && ordered.size < limit && sidx != null) {
                val pattern = escape_like(pinyin_query) + "%"
                @Suppress("TooGenericExceptionCaught")
                val rows = try {
                    // The same prefix pattern is bound twice, followed by the limit.
                    sidx.query(PinyinIndex.search_sql, listOf(pattern, pattern, limit))
                } catch (e: Exception) { emptyList() }
                for (row in rows) {
                    val w = row["word"] as? String ?: continue
                    if (out.add(w)) { ordered.add(w); if (ordered.size >= limit) break }
                }
            }
            ordered
        }
    }

    /** Segmentation cut over the combined frequency map; the whole text as one token until the map loads. */
    fun jieba_cut(text: String): List<String> {
        if (segmentation_ready_state.value && total_frequency > 0) {
            return segment(text, segmentation_map, total_frequency)
        }
        // Empty text gives no tokens.
        return if (text.isEmpty()) emptyList() else listOf(text)
    }

    private fun load_segmentation_map() {
        val bundled = db ?: return
        main_scope.launch(queue) {
            val started = System.currentTimeMillis()
            // Sized up front for a large word map.
            val map = HashMap<String, Double>(200_000)
            var total = 0.0
            try {
                // Variants get half their entry's frequency, rounded, with a floor of 1. For
                // example, 7 gives ROUND(3.5) = 4 and 0 gives MAX(1, 0) = 1, while a null
                // frequency stays null.
                val sql =
                    "SELECT k.key AS word, e.frequency AS frequency\n" +
                    "FROM zh_keys k JOIN zh_entries e ON e.id = k.entry_id\n" +
                    "UNION ALL\n" +
                    "SELECT v.variant AS word,\n" +
                    "  CASE WHEN e.frequency IS NULL THEN NULL\n" +
                    "       ELSE MAX(1, CAST(ROUND(e.frequency * 0.5) AS INTEGER))\n" +
                    "  END AS frequency\n" +
                    "FROM zh_variants v JOIN zh_entries e ON e.id = v.entry_id"
                for (row in bundled.query(sql)) {
                    val word = row["word"] as? String ?: continue
                    // a missing frequency counts as 1
                    val frequency = (row["frequency"] as? Long)?.toDouble() ?: 1.0
                    map[word] = frequency
                    total += frequency
                }
            } catch (e: Exception) {
                Log.e("Dictionaries", "segmentation load failed", e)
                // On failure nothing is published, segmentation_ready stays false and jieba_cut
                // keeps returning the whole text.
                return@launch
            }
            val ms = (System.currentTimeMillis() - started)
            // The map and total are assigned before the ready flag on the main thread, so
            // jieba_cut never sees the flag without the map.
            withContext(Dispatchers.Main.immediate) {
                segmentation_map = map
                total_frequency = total
                segmentation_ready_state.value = true
                version_state.value = version_state.value + 1
                Log.i("Dictionaries", "segmentation map ready: " + map.size + " words in " + ms + "ms")
            }
        }
    }

    /** Debounced top-up: collect pending keys after a 30ms window, fetch, then bump `version`. */
    private fun schedule_topup() {
        if (topup_scheduled) return
        topup_scheduled = true
        main_scope.launch {
            // Misses arriving during these 30 ms join this batch.
            delay(30)
            // Cleared before fetching, so misses that arrive during the fetch schedule a new
            // top-up.
            topup_scheduled = false
            // Skips words that a concurrent prefetch has already cached.
            val zh = zh_pending.filter { !zh_cache.containsKey(it) }
            val en = en_pending.filter { !en_cache.containsKey(it) }
            // Emptied before the suspending prefetch, so words added meanwhile go to the next
            // round.
            zh_pending.clear(); en_pending.clear()
            if (zh.isEmpty() && en.isEmpty()) return@launch
            prefetch(zh, en)
            version_state.value = version_state.value + 1
        }
    }

    // -- Chinese fetch --

    private fun pooled_zh(row: Map<String, Any?>): ZhDictEntry {
        // The pool is keyed by the traditional form, with "" when it is missing, so the first row
        // seen for a key decides all of its fields.
        val trad = row["traditional"] as? String ?: ""
        zh_entry_pool[trad]?.let { return it }
        val entry = ZhDictEntry(
            trad,
            row["simplified"] as? String,
            row["pinyin"] as? String,
            row["short_english"] as? String,
            row["long_english"] as? String,
            row["variants"] as? String,
            (row["frequency"] as? Long)?.toInt(),
        )
        zh_entry_pool[trad] = entry
        return entry
    }

    private fun fetch_zh(bundled: Database, words: List<String>): Map<String, ZhLookupResult?> {
        if (words.isEmpty()) return emptyMap()
        val index = HashMap<String, ZhDictEntry>()
        val variant_redirects = HashMap<String, String>()
        // Chunks of 300 keep the number of bound parameters in each statement bounded.
        for (chunk in words.chunked(chunk_size)) {
            val ph = placeholders(chunk.size)
            val sql =
                "\n          SELECT k.key, e.traditional, e.simplified, e.pinyin, e.short_english, e.long_english, e.variants, e.frequency\n          FROM zh_keys k JOIN zh_entries e ON e.id = k.entry_id WHERE k.key IN ($ph)\n          ".trimIndent()
            @Suppress("TooGenericExceptionCaught")
            val rows = try { bundled.query(sql, chunk) } catch (e: Exception) { emptyList() }
            for (row in rows) {
                val key = row["key"] as? String ?: continue
                val entry = pooled_zh(row)
                // Indexed under both the matched key and the traditional form, so either can be
                // resolved.
                index[key] = entry
                index[entry.traditional] = entry
            }
            val sql2 =
                "\n          SELECT v.variant, e.traditional, e.simplified, e.pinyin, e.short_english, e.long_english, e.variants, e.frequency\n          FROM zh_variants v JOIN zh_entries e ON e.id = v.entry_id WHERE v.variant IN ($ph)\n          ".trimIndent()
            val rows2 = try { bundled.query(sql2, chunk) } catch (e: Exception) { emptyList() }
            for (row in rows2) {
                val variant = row["variant"] as? String ?: continue
                val entry = pooled_zh(row)
                // Records that the variant leads to this entry's traditional form, for zh_look_up
                // to follow.
                variant_redirects[variant] = entry.traditional
                index[entry.traditional] = entry
            }
        }
        // Every requested word becomes a key of the result, so prefetch caches each one, even a
        // miss.
        return words.associateWith { zh_look_up(it, index, variant_redirects) }
    }

    // -- English fetch --

    private fun pooled_en(row: Map<String, Any?>): EnDictEntry {
        // Pooled by headword like pooled_zh; the first row seen for a word wins.
        val word = row["word"] as? String ?: ""
        en_entry_pool[word]?.let { return it }
        val entry = EnDictEntry(
            word,
            row["phonetic"] as? String,
            row["short_simplified"] as? String,
            row["short_traditional"] as? String,
            row["long_simplified"] as? String,
            row["long_traditional"] as? String,
            row["forms"] as? String,
        )
        en_entry_pool[word] = entry
        return entry
    }

    /**
     * Fills the given map in place, keyed by word, and is called once for exact words and once for
     * redirect headwords.
     */
    private fun select_en_entries(bundled: Database, words: List<String>, into: HashMap<String, EnDictEntry>) {
        for (chunk in words.chunked(chunk_size)) {
            val ph = placeholders(chunk.size)
            val sql =
                "\n          SELECT word, phonetic, short_simplified, short_traditional, long_simplified, long_traditional, forms\n          FROM en_entries WHERE word IN ($ph)\n          ".trimIndent()
            val rows = try { bundled.query(sql, chunk) } catch (e: Exception) { emptyList() }
            for (row in rows) {
                val word = row["word"] as? String ?: continue
                into[word] = pooled_en(row)
            }
        }
    }

    private fun fetch_en(bundled: Database, words: List<String>): Map<String, EnLookupResult?> {
        if (words.isEmpty()) return emptyMap()
        val exact_words = LinkedHashSet<String>()
        // Each word is queried together with its morphology candidates; the set drops duplicates
        // and keeps their order.
        for (w in words) { exact_words.add(w); exact_words.addAll(morphology_candidates(w)) }
        val exact_list = exact_words.toList()
        val exact_hits = HashMap<String, EnDictEntry>()
        val form_redirects = HashMap<String, String>()
        select_en_entries(bundled, exact_list, exact_hits)
        // Maps each queried form to its headword; a later row for the same form overwrites an
        // earlier one.
        for (chunk in exact_list.chunked(chunk_size)) {
            val ph = placeholders(chunk.size)
            val sql = "SELECT form, headword FROM en_forms WHERE form IN ($ph)"
            val rows = try { bundled.query(sql, chunk) } catch (e: Exception) { emptyList() }
            for (row in rows) {
                val form = row["form"] as? String ?: continue
                val head = row["headword"] as? String ?: continue
                form_redirects[form] = head
            }
        }
        // Only headwords not already fetched need a second query.
        val head_list = form_redirects.values.toSet().filter { !exact_hits.containsKey(it) }
        if (head_list.isNotEmpty()) select_en_entries(bundled, head_list, exact_hits)
        return words.associateWith { en_look_up(it, exact_hits, form_redirects) }
    }

    companion object {
        @Volatile
        private var instance: Dictionaries? = null
        private const val chunk_size: Int = 300

        /** Shared instance, extracting the bundled db on first use. */
        fun shared(context: Context): Dictionaries = instance ?: synchronized(this) {
            instance ?: run {
                val app = context.applicationContext
                val path = DictionaryAssets.ensure_extracted(app)
                // The side index lives in app-private storage.
                Dictionaries(path, File(app.filesDir, "pinyin-search.db").path).also { instance = it }
            }
        }

        /** Normalizes a Latin query to toneless pinyin (ü as v), or null if it has Han characters or no Latin letter. */
        fun normalize_pinyin_query(query: String): String? {
            // Bail on any Han character; require an ASCII-Latin letter.
            var has_latin = false
            // Walks by code point so that a surrogate pair is classified as one character.
            var index = 0
            while (index < query.length) {
                val code_point = query.codePointAt(index)
                if (Character.UnicodeScript.of(code_point) == Character.UnicodeScript.HAN) return null
                // Only ASCII letters count; a query of digits alone yields null.
                if (code_point in 'A'.code..'Z'.code || code_point in 'a'.code..'z'.code) has_latin = true
                index += Character.charCount(code_point)
            }
            if (!has_latin) return null
            // NFD-decompose and drop tone marks and other non-alphanumerics; a u+0308 diaeresis after u turns it into v.
            val decomposed = Normalizer.normalize(query.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            val out = StringBuilder()
            for (ch in decomposed) {
                if (ch == '\u0308') {
                    if (out.isNotEmpty() && out.last() == 'u') out.setCharAt(out.length - 1, 'v')
                } else if (ch in 'a'..'z' || ch in '0'..'9') {
                    out.append(ch)
                }
            }
            return if (out.isEmpty()) null else out.toString()
        }

        /** Escape LIKE wildcards (`%`, `_`, `\`) so user input matches literally (ESCAPE '\'). */
        internal fun escape_like(value: String): String = buildString {
            for (ch in value) {
                if (ch == '%' || ch == '\\' || ch == '_') append('\\')
                append(ch)
            }
        }

        /**
         * Example: 3 gives "?,?,?". Callers pass chunks from chunked, which are never empty.
         */
        private fun placeholders(count: Int): String = List(count) { "?" }.joinToString(",")
    }
}
