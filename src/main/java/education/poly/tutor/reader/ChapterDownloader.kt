package education.poly.tutor.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Downloads a list of line recordings into the shared ReaderAudioCache, one
 * after another. The total, and each chapter's total, is known before anything
 * downloads, so progress can be shown per chapter and for the whole job.
 */
object ChapterDownloader {

    data class Job(
        val set_id: String,
        val scope_key: String,
        val completed: Int = 0,
        val total: Int,
        /** Per-chapter (book_index.chapter) progress. */
        val chapter_completed: Map<String, Int> = emptyMap(),
        val chapter_total: Map<String, Int> = emptyMap(),
        val chapters_done: Int = 0,
    )

    var job: Job? by mutableStateOf<Job?>(null)
        private set

    /** Bumps when the downloaded files change, so observers refresh. */
    var fs_version by mutableIntStateOf(0)
        private set

    private val scope = MainScope()
    private var generation = 0

    fun start(set_id: String, scope_key: String, refs: List<ReaderAudioCache.LineRef>) {
        // Only one job runs at a time. An empty list never creates a job, so total is never zero.
        if (job != null || refs.isEmpty()) return
        // Any earlier loop still running sees a stale generation and stops, so it can never
        // overwrite the new job's progress.
        val gen = ++generation
        val chapter_total = refs.groupingBy { "${it.book_index}.${it.chapter}" }.eachCount()
        job = Job(set_id, scope_key, total = refs.size, chapter_total = chapter_total)
        scope.launch {
            for (ref in refs) {
                if (gen != generation) return@launch
                ReaderAudioCache.ensure(ref)
                // Checked again after ensure because cancel or a new start can happen while the
                // download suspends. A late result must not touch the job.
                if (gen != generation) return@launch
                val key = "${ref.book_index}.${ref.chapter}"
                job = job?.let { current ->
                    val updated = current.chapter_completed.toMutableMap()
                        .also { it[key] = (it[key] ?: 0) + 1 }
                    val finished = updated[key] == current.chapter_total[key]
                    if (finished) fs_version++   // chapter done
                    current.copy(
                        completed = current.completed + 1,
                        chapter_completed = updated,
                        chapters_done = current.chapters_done + if (finished) 1 else 0,
                    )
                }
            }
            // A cancelled or replaced loop leaves job and fs_version to whoever superseded it.
            if (gen == generation) {
                job = null
                fs_version++
            }
        }
    }

    /** Stops the in-flight download. Files already completed stay in the cache folder. */
    fun cancel() {
        generation++
        job = null
        fs_version++
    }

    /** Call after anything else writes into the ReaderAudioCache folder. */
    fun notify_files_changed() {
        fs_version++
    }
}
