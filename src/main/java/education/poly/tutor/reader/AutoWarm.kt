package education.poly.tutor.reader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Best-effort audio warming.
 *
 * - [warm_added_set]: pull every line of the first chapter of the lowest-indexed
 *   book of each version of a freshly added set.
 * - [warm_chapter]: pull every line of one chapter for each version with audio.
 *
 * Both are detached from the caller and best-effort; a per-set generation
 * counter lets a newer warming pass supersede an older one.
 */
object AutoWarm {
    /**
     * SupervisorJob keeps one failed pass from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()
    private val generations = mutableMapOf<String, Int>()

    /** Stop any in-flight warming for [set_id] without starting a new pass. */
    fun cancel(set_id: String) {
        bump(set_id)
    }

    /** Warm chapter 1 of the lowest-indexed book of every version with audio after a set download. */
    fun warm_added_set(metadatas: List<CsvVersionMetadata>) {
        // The set id comes from the first entry only; an empty list starts nothing.
        val set_id = metadatas.firstOrNull()?.set_id ?: return
        val gen = bump(set_id)
        scope.launch {
            val counts_by_version = mutableMapOf<String, Map<String, Int>>()
            for (metadata in metadatas) {
                if (!alive(set_id, gen)) return@launch
                // A version whose rows fail to load is skipped instead of ending the pass.
                val rows = runCatching { CsvFiles.rows(metadata) }.getOrNull() ?: continue
                val version_id = metadata.version_id ?: continue
                if (metadata.audio != null) counts_by_version[version_id] = chapter_line_counts(rows)
            }
            for (metadata in metadatas) {
                val version_id = metadata.version_id ?: continue
                val config = metadata.audio ?: continue
                val book_index = metadata.books.minOfOrNull { it.index } ?: continue
                val chapter = 1
                // Counts are keyed "book.chapter"; for a lowest book index of 3 the key is "3.1".
                // A missing key gives 0, and that version is skipped.
                val count = counts_by_version[version_id]?.get("$book_index.$chapter") ?: 0
                if (count <= 0) continue
                for (line in 1..count) {
                    if (!alive(set_id, gen)) return@launch
                    ReaderAudioCache.ensure(ReaderAudioCache.LineRef(set_id, version_id, config, book_index, chapter, line))
                }
            }
        }
    }

    /**
     * Pull every version's audio for this chapter, line by line from the first,
     * warming each line across all versions before moving to the next.
     */
    fun warm_chapter(
        set_id: String,
        versions: List<CsvVersionMetadata?>,
        book_index: Int,
        chapter: Int,
        line_count: Int,
    ) {
        if (line_count <= 0) return
        val configs = versions.filterNotNull().filter { it.audio != null }
        if (configs.isEmpty()) return
        val gen = bump(set_id)
        scope.launch {
            // Lines are the outer loop, so early lines are warmed for every version before any
            // later line.
            for (line in 1..line_count) {
                for (metadata in configs) {
                    if (!alive(set_id, gen)) return@launch
                    val version_id = metadata.version_id ?: continue
                    val config = metadata.audio ?: continue
                    ReaderAudioCache.ensure(ReaderAudioCache.LineRef(set_id, version_id, config, book_index, chapter, line))
                }
            }
        }
    }

    /**
     * The first bump for a set returns 1, so a pass started earlier can never match the new
     * generation.
     */
    private fun bump(set_id: String): Int = synchronized(lock) {
        val next = (generations[set_id] ?: 0) + 1
        generations[set_id] = next
        next
    }

    /**
     * Each pass checks this before every line, so a bump for the same set stops an older pass
     * within one ensure call; passes for other sets are unaffected.
     */
    internal fun alive(set_id: String, gen: Int): Boolean = synchronized(lock) { generations[set_id] == gen }
}
