package education.poly.tutor.audio

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import education.poly.tutor.Locales
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Plays a saved line's cached audio. If the clip is missing from the offline
 * cache, it falls back to regenerating it via [TtsSynth].
 */
class LineAudioPlayer internal constructor(private val store: SentenceAudioStore) {
    private var app_context: Context? = null
    private var player: MediaPlayer? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var regen_job: Job? = null

    /// Cached path currently playing — drives the row's speaker button state.
    var playing_path by mutableStateOf<String?>(null)
        private set

    /// Path whose audio is being regenerated.
    var loading_path by mutableStateOf<String?>(null)
        private set

    /// Wall-clock time (ms) at which the current clip started playing.
    var playing_started_at_ms by mutableStateOf<Long?>(null)
        private set

    /// Duration of the currently-playing clip.
    var playing_duration_ms by mutableStateOf(0.0)
        private set

    /**
     * Only one line plays or loads at a time. Tapping the playing row stops it, and tapping the
     * loading row cancels it. Any other tap first stops everything, then plays the cached clip or
     * regenerates it.
     */
    fun toggle(relative_path: String, regen_text: String? = null) {
        if (playing_path == relative_path) {
            stop()
            return
        }
        if (loading_path == relative_path) {
            cancel_regen()
            return
        }
        stop()
        cancel_regen()
        if (store.exists(relative_path)) {
            play(relative_path)
            return
        }
        regenerate(relative_path, regen_text)
    }

    private fun play(relative_path: String) {
        val mp = MediaPlayer()
        try {
            mp.setDataSource(store.file_for(relative_path).path)
            // Resets the row when the clip ends. Only one player exists at a time, so `player` is
            // this `mp`.
            mp.setOnCompletionListener {
                player?.release()
                player = null
                playing_path = null
                playing_started_at_ms = null
            }
            mp.prepare()
        } catch (e: Exception) {
            mp.release()
            return // unplayable clip — leave the row idle
        }
        player = mp
        playing_path = relative_path
        playing_started_at_ms = System.currentTimeMillis()
        // Read after `prepare()`, the point at which `duration` becomes available.
        playing_duration_ms = mp.duration.toDouble()
        mp.start()
    }

    /// Regenerates a missing clip with the learning-language voice, stores it
    /// under the parts parsed from `relative_path` and plays it.
    private fun regenerate(relative_path: String, regen_text: String?) {
        val text = regen_text?.trim()
        // Null or blank text does nothing, and the row stays idle without a loading state.
        if (text.isNullOrEmpty()) return
        val parsed = SentenceAudioStore.parse(relative_path) ?: return
        // `app_context` is only set by `shared`, so an instance built another way never
        // regenerates.
        val ctx = app_context ?: return
        loading_path = relative_path
        regen_job = scope.launch {
            val user = AuthStore.current?.user
            val learning = Locales.learning_of(user)
            val settings_store = SettingsStore.shared(ctx)
            val voice = settings_store.resolve_tts_voice(learning)
            val rate = settings_store.settings.tts.speech_rate
            val result = TtsSynth.synthesize(text, voice, rate)
            // Superseded (a different line is loading now) — don't play stale audio.
            if (loading_path != relative_path) return@launch
            // Cleared before the result check, so a failed synthesis returns the row to idle.
            loading_path = null
            if (result == null) return@launch
            // Playback waits for a non-null result from `persist`.
            if (store.persist(result.pcm, parsed.first, parsed.second, parsed.third) != null) {
                play(relative_path)
            }
        }
    }

    /**
     * Clearing `loading_path` also makes a job that still resumes bail at the superseded check.
     */
    private fun cancel_regen() {
        regen_job?.cancel()
        regen_job = null
        loading_path = null
    }

    fun stop() {
        // Exceptions from `stop()` or `release()` are swallowed so the state below is always
        // reset. `playing_duration_ms` keeps its last value.
        try {
            player?.stop()
            player?.release()
        } catch (_: Exception) {
        }
        player = null
        playing_path = null
        playing_started_at_ms = null
    }

    companion object {
        // One app-wide player; it keeps the app context for regeneration.
        @Volatile
        private var instance: LineAudioPlayer? = null

        /**
         * Double-checked lock. Only the application context is kept, so no Activity outlives its
         * screen.
         */
        fun shared(context: Context): LineAudioPlayer =
            instance ?: synchronized(this) {
                instance ?: LineAudioPlayer(SentenceAudioStore.shared(context)).also {
                    it.app_context = context.applicationContext
                    instance = it
                }
            }
    }
}
