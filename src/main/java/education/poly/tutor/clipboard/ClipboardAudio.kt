package education.poly.tutor.clipboard

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import education.poly.tutor.Locales
import education.poly.tutor.audio.SentenceAudioStore
import education.poly.tutor.audio.TtsSynth
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.settings.SettingsStore
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/// TTS playback for clipboard buffer rows, with a disk cache keyed on
/// (exact text, resolved voice, speech rate), so a different voice or rate
/// synthesizes fresh and an identical row plays instantly on every later
/// press.  One buffer row plays at a time; a second play stops the first.
object ClipboardAudio {
    /// The cache key currently playing, or null.
    var playing_key by mutableStateOf<String?>(null)
        private set

    /// The cache key whose synth is in flight, or null.
    var loading_key by mutableStateOf<String?>(null)
        internal set

    /**
     * Runs on Main, so the synth job's writes to playing_key and loading_key happen on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var player: MediaPlayer? = null
    private var synth_job: Job? = null

    private fun cache_dir(context: Context): File = File(context.cacheDir, "clipboard-tts")

    /// The disk-cache filename hash for one (text, voice, rate) triple —
    /// SHA-256 over `"$text|$voice|%.2f"` (a missing voice as empty), hex
    /// lowercased.
    fun cache_key(text: String, voice: String?, speech_rate: Double): String {
        // Locale.US keeps '.' as the decimal separator, so keys stay stable across device locales;
        // 1.004 and 1.0 share one file.
        val raw = "$text|${voice ?: ""}|${"%.2f".format(Locale.US, speech_rate)}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // 32 digest bytes become 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(Locale.US, it) }
    }

    fun toggle(context: Context, text: String) {
        val trimmed = text.trim()
        // Whitespace-only text does nothing; keying on trimmed text makes "hi " and "hi" share one
        // cache file.
        if (trimmed.isEmpty()) return
        val user = AuthStore.shared(context).user
        val learning = Locales.learning_of(user)
        val store = SettingsStore.shared(context)
        val voice = store.resolve_tts_voice(learning)
        val rate = store.settings.tts.speech_rate
        val key = cache_key(trimmed, voice, rate)

        // Stop-on-replay: a press on the row that's playing -- or still
        // synthesizing -- resolves to stop.
        if (playing_key == key) {
            stop()
            return
        }
        if (loading_key == key) {
            // A second press while the same row is synthesizing cancels it instead of starting
            // again.
            cancel_synth()
            return
        }
        // Any other row's playback or pending synth stops before this one starts, keeping one row
        // active.
        stop()
        cancel_synth()

        val cache_dir = cache_dir(context)
        val cached = File(cache_dir, "$key.wav")
        if (cached.exists()) {
            play(cached, key)
            return
        }
        loading_key = key
        synth_job = scope.launch {
            val synth = TtsSynth.synthesize(trimmed, voice, rate)
            // A newer press has superseded this one, or the loader was
            // stopped: drop the result.
            if (loading_key != key) return@launch
            loading_key = null
            // A failed or empty synth clears loading and caches nothing.
            if (synth == null || synth.pcm.isEmpty()) return@launch
            val wav = SentenceAudioStore.wav_data(synth.pcm, SentenceAudioStore.tts_sample_rate)
            cache_dir.mkdirs()
            try {
                cached.writeBytes(wav)
            } catch (_: IOException) {
                return@launch
            }
            play(cached, key)
        }
    }

    private fun play(file: File, key: String) {
        val media = MediaPlayer()
        try {
            media.setDataSource(file.path)
            media.prepare()
        } catch (_: Exception) {
            media.release()
            return
        }
        media.setOnCompletionListener { finished ->
            finished.release()
            // Only a player that is still current clears state, so a stale completion can't reset
            // a newer row.
            if (player === finished) {
                player = null
                playing_key = null
            }
        }
        player = media
        playing_key = key
        media.start()
    }

    private fun cancel_synth() {
        synth_job?.cancel()
        synth_job = null
        // Clearing loading_key also makes a result that arrives late fail the check in the job and
        // be dropped.
        loading_key = null
    }

    /// Stop playback.
    fun stop() {
        player?.apply {
            stop()
            release()
        }
        player = null
        playing_key = null
    }
}
