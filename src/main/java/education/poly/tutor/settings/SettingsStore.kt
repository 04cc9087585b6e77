/*
 * Keeps the app's settings as one Compose-observable AppSettings value, persisted as a single JSON
 * string in SharedPreferences. At construction, load parses that string; if it is absent or
 * unparsable, defaults for the learning language are used instead. The setter is private, so
 * within the class only update and reset assign settings, and each then calls save to write the
 * whole value back. load and save use the same keys, grouped under "word", "tts" and "listen".
 * shared builds one instance per process with double-checked locking.
 */
package education.poly.tutor.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import education.poly.tutor.Locales
import education.poly.tutor.Region
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.db.WordDisplaySettings
import org.json.JSONObject

class SettingsStore(private val prefs: SharedPreferences, default_learning: String) {

    // Backed by Compose state so a write to `settings` (or any settings.update) recomposes
    // observers that read `settings.<topic>.<field>` during a composition.
    var settings by mutableStateOf(load() ?: defaults(default_learning))
        private set

    /// Replaces the settings with the transformed value and persists them.
    fun update(transform: (AppSettings) -> AppSettings) {
        // The assignment happens before save, so save serializes the new value. If transform
        // throws, neither the state nor storage changes.
        settings = transform(settings); save()
    }

    /**
     * Writes at once, so the stored JSON is replaced by the defaults for the given learning
     * language.
     */
    fun reset(learning: String) { settings = defaults(learning); save() }

    /**
     * Rebuilt from the current settings on every read. autoplay_audio and font_size_known_em are
     * not passed on.
     */
    val word_display: WordDisplaySettings
        get() = WordDisplaySettings(
            settings.word.show_translation, settings.word.show_definition,
            settings.word.show_pronunciation, settings.word.font_size_learning_em,
            settings.word.font_size_pronunciation_em, settings.word.font_size_definition_em
        )

    /// The voice chosen for the given learning language, or null when none is set.
    /// In the China region an English learner without a chosen voice gets
    /// the built-in "qwen:loongeva_v3.6".
    fun resolve_tts_voice(learning: String): String? {
        // Any learning code other than "en" uses voice_zh; for example, "fr" reads voice_zh.
        val voice = if (learning == "en") settings.tts.voice_en else settings.tts.voice_zh
        if (voice.isNotEmpty()) return voice
        // For a learning code other than "en" with an empty voice, the result is null in every
        // region.
        return if (Region.current == Region.china && learning == "en") QwenVoices.default_en else null
    }

    // MARK: - Storage

    private fun load(): AppSettings? {
        // No stored string yields null, and the caller falls back to defaults.
        val raw = prefs.getString(STORAGE_KEY, null) ?: return null
        // Any parse failure discards the whole stored blob rather than the bad field alone.
        return try {
            val o = JSONObject(raw)
            // optJSONObject gives null for a missing or non-object entry. Substituting an empty
            // object makes every field in that group take its fallback.
            val w = o.optJSONObject("word") ?: JSONObject()
            val t = o.optJSONObject("tts") ?: JSONObject()
            val l = o.optJSONObject("listen") ?: JSONObject()
            // speech_rate is capped only on load: a stored 1.5 becomes 1.2, and there is no lower
            // bound. A rate above 1.2 set through update is saved unchanged but reads back as 1.2.
            AppSettings(
                word = WordSettings(
                    show_translation = w.optBoolean("show_translation", true),
                    show_definition = w.optBoolean("show_definition", true),
                    show_pronunciation = w.optBoolean("show_pronunciation", true),
                    autoplay_audio = w.optBoolean("autoplay_audio", true),
                    font_size_learning_em = w.optDouble("font_size_learning_em", 1.50),
                    font_size_pronunciation_em = w.optDouble("font_size_pronunciation_em", 0.80),
                    font_size_definition_em = w.optDouble("font_size_definition_em", 1.00),
                    font_size_known_em = w.optDouble("font_size_known_em", 1.00)
                ),
                tts = TtsSettings(
                    voice_en = t.optString("voice_en", ""),
                    voice_zh = t.optString("voice_zh", ""),
                    speech_rate = minOf(t.optDouble("speech_rate", 0.9), 1.2)
                ),
                listen = ListenSettings(
                    combine_if_less_than_ms = l.optDouble("combine_if_less_than_ms", 2000.0),
                    padding_ms = l.optDouble("padding_ms", 250.0),
                    volume_change_duration_ms = l.optDouble("volume_change_duration_ms", 500.0),
                    translation_volume = l.optDouble("translation_volume", 0.7),
                    playback_rate = l.optDouble("playback_rate", 0.9)
                )
            )
        } catch (_: Exception) { null }
    }

    private fun save() {
        // Keys must match load's names exactly; a mismatch silently reverts that field to its
        // fallback on the next load.
        val o = JSONObject()
        o.put("word", JSONObject().apply {
            put("show_translation", settings.word.show_translation)
            put("show_definition", settings.word.show_definition)
            put("show_pronunciation", settings.word.show_pronunciation)
            put("autoplay_audio", settings.word.autoplay_audio)
            put("font_size_learning_em", settings.word.font_size_learning_em)
            put("font_size_pronunciation_em", settings.word.font_size_pronunciation_em)
            put("font_size_definition_em", settings.word.font_size_definition_em)
            put("font_size_known_em", settings.word.font_size_known_em)
        })
        o.put("tts", JSONObject().apply {
            put("voice_en", settings.tts.voice_en)
            put("voice_zh", settings.tts.voice_zh)
            put("speech_rate", settings.tts.speech_rate)
        })
        o.put("listen", JSONObject().apply {
            put("combine_if_less_than_ms", settings.listen.combine_if_less_than_ms)
            put("padding_ms", settings.listen.padding_ms)
            put("volume_change_duration_ms", settings.listen.volume_change_duration_ms)
            put("translation_volume", settings.listen.translation_volume)
            put("playback_rate", settings.listen.playback_rate)
        })
        // apply() updates the in-memory preferences immediately and writes to disk asynchronously.
        prefs.edit().putString(STORAGE_KEY, o.toString()).apply()
    }

    companion object {
        /**
         * Changing this key leaves earlier data unread, so settings start again from defaults.
         */
        private const val STORAGE_KEY = "app_settings_v1"

        /**
         * Only show_pronunciation depends on the learning language: false for "en", true for
         * anything else. All other fields come from the data classes' defaults.
         */
        fun defaults(learning: String): AppSettings = AppSettings(
            word = WordSettings(show_pronunciation = learning != "en")
        )

        /**
         * Volatile makes an instance published inside the lock visible to the unlocked first check
         * on other threads.
         */
        @Volatile private var instance: SettingsStore? = null
        /** Process-wide instance. */
        fun shared(context: Context): SettingsStore = instance ?: synchronized(this) {
            // The second check stops racing threads from building two instances. The learning
            // language for defaults is read once, from the user at creation time.
            instance ?: SettingsStore(
                context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE),
                Locales.learning_of(AuthStore.shared(context).user)
            ).also { instance = it }
        }
    }
}
