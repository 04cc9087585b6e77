/*
 * Plays a chapter line by line as audio clips: each line in the learning version, then optionally
 * in the mother-tongue translation, with a short gap after each clip. configure sets the chapter
 * and builds the panes. play bumps a generation counter and launches both a playback loop and a
 * prefetch coroutine. pause bumps the counter again, releases the player and fires the current
 * clip's finish hook so the waiting clip returns at once. Every coroutine compares its captured
 * generation with the current one after each suspension and quits when they differ; playing,
 * active_line and highlight are Compose state for the UI.
 */
package education.poly.tutor.reader

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import education.poly.tutor.chat.ChatShellModel
import education.poly.tutor.settings.SettingsStore
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One MediaPlayer per clip, one active at a time. The active sentence highlight
 * is emitted as a [ChatShellModel.PlayingSentence] with the id `reader_<line>`.
 */
class ListenPlayer(context: Context, private val scope: CoroutineScope = MainScope()) {
    /**
     * Panes play in list order for each line, so the learning pane comes before the translation.
     */
    data class Pane(val version_id: String, val audio: CsvAudioConfig, val is_translation: Boolean)

    private val settings_store = SettingsStore.shared(context)
    private var player: MediaPlayer? = null
    private var clip_finish: (() -> Unit)? = null
    /**
     * Raised by every play and pause; older loops and prefetches see the change and return.
     */
    internal var generation = 0

    var playing by mutableStateOf(false)
        private set
    var active_line by mutableStateOf<Int?>(null)
        private set
    var highlight by mutableStateOf<ChatShellModel.PlayingSentence?>(null)
        private set

    private var set_id = ""
    private var book_index = 1
    private var chapter = 1
    private var line_count = 0
    private var panes: List<Pane> = emptyList()
    /**
     * False when neither version has audio or the chapter has no lines, which is also the state
     * before configure.
     */
    val available get() = panes.isNotEmpty() && line_count > 0

    fun configure(
        set_id: String,
        book_index: Int,
        chapter: Int,
        line_count: Int,
        learning: CsvVersionMetadata?,
        mother: CsvVersionMetadata?,
    ) {
        // Bumps the generation so a running loop stops before it can read the new chapter fields,
        // which run reads live.
        pause()
        this.set_id = set_id
        this.book_index = book_index
        this.chapter = chapter
        this.line_count = line_count
        active_line = null
        panes = buildList {
            // A version lacking audio or a version id contributes no pane.
            learning?.let { if (it.audio != null && it.version_id != null) add(Pane(it.version_id, it.audio, false)) }
            mother?.let { if (it.audio != null && it.version_id != null) add(Pane(it.version_id, it.audio, true)) }
        }
    }

    /** Start/continue playback from a 1-based line. */
    fun play(from: Int) {
        // A clip still sounding stops first, as at a pause.
        pause()
        generation += 1
        playing = true
        active_line = from
        // The prefetch gets the new generation, so the next pause or play also ends it.
        warm_chapter(from, generation)
        val gen = generation
        scope.launch { run(from, gen) }
    }

    fun pause() {
        generation += 1
        playing = false
        highlight = null
        // MediaPlayer.stop throws in some player states, so any failure is ignored here.
        runCatching { player?.stop() }
        player?.release()
        player = null
        clip_finish?.invoke() // releases a suspended play_clip immediately
    }

    /** Stop on leaving the reader: pause and forget the active line. */
    fun stop() {
        pause()
        active_line = null
    }

    private suspend fun run(from: Int, gen: Int) {
        var line = from
        while (playing && gen == generation && line <= line_count) {
            active_line = line
            for (pane in panes) {
                if (!playing || gen != generation) return
                // Read for each clip, so a changed rate or volume takes effect from the next clip.
                val settings = settings_store.settings.listen
                val volume = if (pane.is_translation) settings.translation_volume else 1.0
                // A muted translation is skipped with no gap; the learning pane always plays at
                // full volume.
                if (pane.is_translation && volume <= 0.0) continue
                val ref = ReaderAudioCache.LineRef(
                    set_id, pane.version_id, pane.audio, book_index, chapter, line,
                )
                // A line with no cached or fetched file is skipped without the gap.
                val file = ReaderAudioCache.ensure(ref) ?: continue
                if (!playing || gen != generation) return
                // Only learning clips move the highlight.
                play_clip(file, settings.playback_rate, volume.toFloat(), highlight_line = if (pane.is_translation) null else line)
                if (!playing || gen != generation) return
                delay(inter_line_gap_ms)
            }
            line += 1
        }
        // A stale loop leaves the state alone, since it now belongs to a newer run.
        if (gen == generation) {
            playing = false
            highlight = null
            active_line = null
        }
    }

    private suspend fun play_clip(file: File, rate: Double, volume: Float, highlight_line: Int?) {
        val gen = generation
        val mp = MediaPlayer()
        val prepared = withContext(Dispatchers.IO) {
            try {
                mp.setDataSource(file.path)
                mp.prepare()
                true
            } catch (e: Exception) {
                false
            }
        }
        if (!prepared) {
            mp.release()
            ReaderAudioCache.evict(file) // unplayable file: drop it from the cache
            return
        }
        // A pause or another play while the clip was being prepared leaves it unplayed.
        if (gen != generation) {
            mp.release()
            return
        }
        val done = CompletableDeferred<Unit>()
        val finish: () -> Unit = { done.complete(Unit) }
        clip_finish = finish
        mp.setOnCompletionListener { finish() }
        mp.setOnErrorListener { _, _, _ ->
            finish()
            true
        }
        mp.setVolume(volume, volume)
        // A 4000 ms clip at rate 2.0 lasts 2000 ms; the rate floor of 0.1 keeps the divisor
        // positive, and an unknown length gives 0.
        val duration = if (mp.duration > 0) mp.duration / rate.coerceAtLeast(0.1) else 0.0
        if (highlight_line != null) {
            highlight = ChatShellModel.PlayingSentence(
                "reader_$highlight_line",
                0,
                System.currentTimeMillis(),
                duration,
            )
        }
        // Kept for the identity check at the end.
        val shown = highlight
        player = mp
        // If setting the speed or starting throws, the clip is dropped without waiting.
        val started = runCatching {
            mp.playbackParams = PlaybackParams().setSpeed(rate.toFloat())
            mp.start()
            true
        }.getOrDefault(false)
        if (started) {
            // A 2000 ms clip waits at most 4000 ms; an unknown length waits up to 30 seconds.
            val timeout = if (duration > 0) duration.toLong() + finish_slack_ms else clip_max_ms
            withTimeoutOrNull(timeout) { done.await() }
        }
        runCatching { mp.stop() }
        mp.release()
        // A newer clip may already own the player, its finish hook and the highlight, so only
        // clear each when it is still this clip's.
        if (player === mp) player = null
        if (clip_finish === finish) clip_finish = null
        if (highlight_line != null && highlight === shown) highlight = null
    }

    /** Prefetch the chapter's lines, starting at the current line and then
     *  wrapping to the lines before it. */
    private fun warm_chapter(from: Int, gen: Int) {
        if (line_count <= 0) return
        val panes = panes
        val set_id = set_id
        val book_index = book_index
        val chapter = chapter
        // With from 3 and line_count 5 the order is 3, 4, 5, 1, 2; if from exceeds line_count,
        // only from is fetched first.
        val lines = (from..maxOf(from, line_count)).toList() + (1 until from).toList()
        scope.launch { // separate coroutine from the play path
            for (line in lines) for (pane in panes) {
                // Checked before every fetch, so a pause or replay ends the prefetch promptly.
                if (generation != gen) return@launch
                ReaderAudioCache.ensure(
                    ReaderAudioCache.LineRef(set_id, pane.version_id, pane.audio, book_index, chapter, line),
                )
            }
        }
    }

    companion object {
        /**
         * Waited after every played clip, including between a line and its translation.
         */
        const val inter_line_gap_ms = 380L
        private const val clip_max_ms = 30_000L
        private const val finish_slack_ms = 2_000L // completion callback is primary; timeout is a safety net
    }
}
