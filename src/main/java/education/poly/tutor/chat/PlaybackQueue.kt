package education.poly.tutor.chat

/** Plays per-sentence PCM back to back as it arrives, reporting each
 *  sentence as it starts.
 *
 *  The first `enqueue` of a turn starts playback; `advance` steps to the
 *  next queued sentence.
 */
class PlaybackQueue(private val sink: SentencePcmSink = AudioTrackSink()) {
    /** Called with (sentence, duration_ms, pcm) as each sentence starts. */
    var on_sentence_start: ((String, Double, ByteArray) -> Unit)? = null
    /** Called with the remaining queued count when playback settles. */
    var on_settled: ((Int) -> Unit)? = null
    /** Called with the queue size when a sentence is queued without starting playback. */
    var on_queue_changed: ((Int) -> Unit)? = null

    private val queue: MutableList<Pair<String, ByteArray>> = mutableListOf()
    var is_playing: Boolean = false
        private set
    private var auto_play_pending: Boolean = true

    val queued_count: Int get() = queue.size

    fun begin_turn() {
        queue.clear()
        auto_play_pending = true
    }

    fun enqueue(sentence: String, pcm: ByteArray) {
        queue.add(sentence to pcm)
        // Only the first sentence after begin_turn or stop starts playback itself; later ones wait
        // for advance, even after the queue drains.
        if (auto_play_pending && !is_playing) {
            auto_play_pending = false
            play_next()
        } else {
            on_queue_changed?.invoke(queue.size)
        }
    }

    fun advance() {
        // Never preempts the sentence that is already playing.
        if (is_playing) return
        if (queue.isEmpty()) return
        play_next()
    }

    /** Drop everything and stop. */
    fun stop() {
        queue.clear()
        is_playing = false
        auto_play_pending = true
        sink.stop()
    }

    // --- Internal ---

    private fun play_next() {
        if (queue.isEmpty()) {
            is_playing = false
            on_settled?.invoke(0)
            return
        }
        val (sentence, pcm) = queue.removeAt(0)
        is_playing = true
        // 16-bit samples: whole samples over the sample rate.
        val duration_ms = pcm.size / 2 / sample_rate.toDouble() * 1000.0
        on_sentence_start?.invoke(sentence, duration_ms, pcm)

        // on_sentence_start has already fired with 0 ms, so callers still see this sentence.
        if (pcm.isEmpty()) {
            // Nothing to play for this sentence; keep moving.
            is_playing = false
            on_settled?.invoke(queue.size)
            return
        }

        sink.play(pcm) {
            // Guard against a dangling completion after stop().
            if (!is_playing) return@play
            is_playing = false
            on_settled?.invoke(queue.size)
        }
    }

    companion object {
        const val sample_rate = 24000
    }
}
