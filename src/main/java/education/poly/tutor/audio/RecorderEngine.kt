package education.poly.tutor.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

// Wall-clock conversions for the diagnostics stats.
private const val NANOS_PER_MS = 1_000_000.0

/**
 * 3 × 512 frames = 1,536 samples, which is about 96 ms or 3,072 bytes per streamed batch.
 */
private const val STREAM_BATCH_CHUNKS = 3

const val SAMPLE_RATE = 16_000

/**
 * 512 / 16,000 Hz = 32 ms.
 */
const val CHUNK_FRAMES = 512 // ~32 ms per read

/**
 * Pure Kotlin mic engine: AudioRecord → streamed chunk callback → capture
 * buffer → AudioTrack playback.
 *
 * Lifecycle:
 * - prewarm() builds the recorder ahead of the first tap
 * - press() = start capture immediately
 * - a dedicated max-priority reader Thread drains the AudioRecord so the
 *   main (UI) thread can never back up the capture
 * - release() stops capture, assembles the take, re-arms for the next tap
 *
 * Timings are wall-clock ms for diagnostics only.
 */
class RecorderEngine private constructor() {

    var status: String by mutableStateOf("cold")
        private set
    var error_message: String? by mutableStateOf(null)
        private set
    var has_recording: Boolean by mutableStateOf(false)
        private set
    var last_stats: TakeStats? by mutableStateOf(null)
        private set

    /**
     * Invoked on the UI thread for each streamed batch of mic audio (int16
     * little-endian PCM at 16 kHz), delivered in BATCHES (see STREAM_BATCH_CHUNKS).
     */
    var on_chunk: ((ByteArray) -> Unit)? = null

    @Volatile
    private var recorder: AudioRecord? = null
    private var recording: ShortArray? = null
    private var playback_track: AudioTrack? = null

    // Press wall-clock stamps — set on the UI thread in press(), read once in
    // assemble_take. @Volatile guards the cross-thread visibility regardless.
    @Volatile
    private var press_nanos: Long = 0
    @Volatile
    private var started_nanos: Long = 0

    private val main_handler = Handler(Looper.getMainLooper())
    @Volatile
    private var pressed = false

    private var read_thread: Thread? = null
    @Volatile
    private var loop_running = false
    @Volatile
    private var latest_level: Float = 0f

    /** The growing capture; the read loop writes it, press/release snapshot it. */
    private val sink_lock = Any()
    /**
     * Guarded by `sink_lock`. `stream_read_index` is the first chunk not yet forwarded to
     * `on_chunk`.
     */
    private val capture = ArrayList<ShortArray>()
    private var stream_read_index = 0
    private var first_chunk_nanos: Long = 0

    /**
     * Minimum AudioRecord buffer × 2 — headroom so a stalled/burst
     * read never overruns the ring buffer.
     */
    private val min_buffer_bytes: Int
        get() = maxOf(
            AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            ) * 2,
            4096,
        )

    /** Builds the AudioRecord. Idempotent. */
    fun prewarm() {
        if (recorder != null) return
        // `min_buffer_bytes` is at least 4,096 bytes (2,048 samples, 128 ms), which also covers a
        // negative error from `getMinBufferSize`.
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            min_buffer_bytes,
        )
        // On failure `recorder` stays null, so a later `prewarm()` or `press()` retries.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            report("AudioRecord init failed (mic permission?)")
            status = "warm setup failed"
            return
        }
        recorder = rec
        status = "warm"
        error_message = null
    }

    /** Latest normalized mic level in 0…1 for the waveform, computed on the
     *  reader thread. */
    fun current_level(): Float = latest_level

    /** Touch down. Capture starts immediately. */
    fun press() {
        // Repeated presses are ignored until `release()`.
        if (pressed) return
        pressed = true
        error_message = null
        press_nanos = System.nanoTime()
        // Reset before capture starts so no chunks from the previous take carry over.
        synchronized(sink_lock) {
            capture.clear()
            stream_read_index = 0
            first_chunk_nanos = 0
        }
        val rec = recorder
        // `pressed` stays true with nothing captured. The following `release()` finds an empty
        // capture and posts no stats.
        if (rec == null) {
            report("engine not warm")
            prewarm()
            return
        }
        rec.startRecording()
        started_nanos = System.nanoTime()
        start_read_loop(rec)
    }

    /**
     * Touch up. Stops capture, assembles the take, re-creates the recorder so
     * the next tap starts instantly.
     */
    fun release() {
        if (!pressed) return
        pressed = false
        val rec = recorder
        // ts.nanoTime is clock_gettime(CLOCK_MONOTONIC) — the same clock as
        // System.nanoTime() — so "audio at zero" is comparable to press stamps.
        val audio_ts = AudioTimestamp()
        // Must be queried while still recording, before the stop below.
        val have_ts = rec != null &&
            rec.recordingState == AudioRecord.RECORDSTATE_RECORDING &&
            rec.getTimestamp(audio_ts, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS

        // The reader thread is stopped before the recorder is stopped and released. The join waits
        // at most 500 ms.
        stop_read_loop()
        if (rec != null) {
            runCatching { rec.stop() }
            rec.release()
        }
        recorder = null

        // Re-armed before the take is assembled, so the next tap finds a ready recorder.
        prewarm() // re-arm immediately — next tap must start instantly

        // Flush the tail captured before the loop exited so the streamed
        // bytes match the capture exactly.
        latest_level = 0f
        // Forwards the final chunks, fewer than a full batch, that the loop left behind.
        drain_stream(final = true)

        assemble_take(timestamps = if (have_ts) audio_ts else null)
    }

    /** Assembles the take from the captured chunks and posts the stats
     *  (timing diagnostics only). */
    private fun assemble_take(timestamps: AudioTimestamp?) {
        var chunks: List<ShortArray>
        var first_chunk_at: Long
        synchronized(sink_lock) {
            chunks = ArrayList(capture)
            first_chunk_at = first_chunk_nanos
            capture.clear()
            stream_read_index = 0
        }
        // An empty take leaves `recording`, `last_stats` and `has_recording` unchanged.
        if (chunks.isEmpty()) return

        var total = 0
        for (chunk in chunks) total += chunk.size
        val pcm = ShortArray(total)
        var offset = 0
        for (chunk in chunks) {
            chunk.copyInto(pcm, offset)
            offset += chunk.size
        }
        recording = pcm

        val pressed_at = press_nanos
        // Subtracting the frame position's duration from its timestamp gives the time of frame
        // zero. For example, frame 16,000 at T means audio began at T − 1 s.
        val time_to_audio_ms = timestamps?.let {
            (it.nanoTime - it.framePosition * 1_000_000_000L / SAMPLE_RATE - pressed_at) / NANOS_PER_MS
        }
        val stats = TakeStats(
            press_to_start_returned_ms = (started_nanos - pressed_at) / NANOS_PER_MS,
            press_to_first_chunk_ms = if (first_chunk_at > 0) {
                (first_chunk_at - pressed_at) / NANOS_PER_MS
            } else {
                // 0 means no chunk arrived.
                0.0
            },
            first_audio_offset_ms = time_to_audio_ms,
            duration_ms = total.toDouble() * 1000.0 / SAMPLE_RATE,
        )
        // Compose state is written on the main thread.
        main_handler.post {
            last_stats = stats
            has_recording = true
        }
    }

    /** Max-priority reader thread — keeps the blocking read off the UI thread
     *  so the gesture can never back up the capture. */
    private fun start_read_loop(rec: AudioRecord) {
        loop_running = true
        val thread = Thread {
            while (loop_running) {
                val chunk = ShortArray(CHUNK_FRAMES)
                val read = rec.read(chunk, 0, CHUNK_FRAMES, AudioRecord.READ_BLOCKING)
                if (read > 0) {
                    // A short read is trimmed so the capture holds only valid samples.
                    val frames = if (read == CHUNK_FRAMES) chunk else chunk.copyOf(read)
                    update_level(frames)
                    var window_len: Int
                    synchronized(sink_lock) {
                        // 0 means the stamp is not set yet. Only the first chunk of a take sets
                        // it.
                        if (first_chunk_nanos == 0L) first_chunk_nanos = System.nanoTime()
                        capture.add(frames)
                        window_len = capture.size - stream_read_index
                    }
                    // Forwarded once at least three unforwarded chunks have built up.
                    if (window_len >= STREAM_BATCH_CHUNKS) drain_stream(final = false)
                } else if (!loop_running) {
                    break // stopped on purpose
                } else {
                    report("read failed: $read")
                    break
                }
            }
        }
        thread.priority = Thread.MAX_PRIORITY
        thread.start()
        read_thread = thread
    }

    private fun stop_read_loop() {
        loop_running = false
        read_thread?.join(500)
        read_thread = null
    }

    /**
     * Forwards the audio appended to the capture window since the last
     * forward to [on_chunk] on the UI thread. No-op when nothing new.
     */
    private fun drain_stream(final: Boolean) {
        val handler = on_chunk ?: return
        val batch: List<ShortArray>
        synchronized(sink_lock) {
            val window_len = capture.size - stream_read_index
            if (window_len <= 0) return
            batch = ArrayList(capture.subList(stream_read_index, capture.size))
            stream_read_index = capture.size
        }
        var total = 0
        for (chunk in batch) total += chunk.size
        if (total == 0) return
        val bytes = ByteArray(total * 2)
        var index = 0
        for (chunk in batch) {
            for (sample in chunk) {
                // For example, sample −2 (0xFFFE) becomes the bytes FE FF.
                bytes[index] = (sample.toInt() and 0xFF).toByte()        // little-endian lo
                bytes[index + 1] = (sample.toInt() shr 8 and 0xFF).toByte() // hi
                index += 2
            }
        }
        main_handler.post { handler(bytes) }
    }

    /** dBFS → normalized 0…1 with a −50 dB noise gate. One cheap pass per
     *  ~32 ms chunk; safe here because the reader thread never blocks the
     *  gesture. */
    private fun update_level(chunk: ShortArray) {
        var sum = 0.0
        for (s in chunk) {
            val v = s / 32768.0
            sum += v * v
        }
        val rms = sqrt(sum / max(chunk.size, 1))
        // The 1e-5 floor (−100 dB) keeps `log10` finite on silence.
        val db = 20.0 * log10(max(rms, 1e-5))
        // −50 dB maps to 0, −30 dB to 0.5, and −10 dB or louder to 1.
        latest_level = ((db + 50) / 40).coerceIn(0.0, 1.0).toFloat()
    }

    /** Plays the last take back. */
    fun replay() {
        val pcm = recording ?: return
        // The previous playback is released before a new one starts.
        playback_track?.release()
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()
        track.write(pcm, 0, pcm.size)
        track.play()
        playback_track = track
    }

    /** On-demand teardown: stops capture and releases the mic. */
    fun teardown() {
        // Unlike `release()`, no take is assembled and the recorder is not re-armed.
        pressed = false
        stop_read_loop()
        val rec = recorder
        if (rec != null) {
            runCatching { rec.stop() }
            rec.release()
        }
        recorder = null
        synchronized(sink_lock) {
            capture.clear()
            stream_read_index = 0
        }
        status = "cold"
    }

    private fun report(message: String) {
        // Posted so `error_message` changes on the main thread even when reported from the reader
        // thread.
        main_handler.post { error_message = message }
    }

    companion object {
        val shared = RecorderEngine()
    }
}
