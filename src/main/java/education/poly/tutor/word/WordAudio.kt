/*
 * Resolves a tapped word to an audio source, downloads the audio into a cache directory if it is
 * not there yet, and plays it with MediaPlayer. A curated-word manifest is fetched once per
 * instance and saved to SharedPreferences. The init block loads the saved copy, and resolve
 * returns nothing until some manifest is loaded. play calls stop first. A shared generation
 * counter then lets only the newest request change status or the player. status and
 * manifest_version are Compose state, and shared returns one instance per process.
 */
package education.poly.tutor.word

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.auth.AuthStore
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Word pronunciation playback.
 *
 *   1. A curated MP3 listed in the English manifest — used when the tapped
 *      word itself is a curated key.
 *   2. Otherwise on-demand TTS (/api/word-audio/:word with the auth token).
 *      A matched curated key stays as a fallback if TTS fails.
 *
 * The base URL follows RegionConfig. Caches live under
 * cacheDir/word-audio/<lang>/.
 */
class WordAudio(
    private val prefs: SharedPreferences,
    private val cache_root: File
) {

    enum class Status { idle, loading, playing }

    sealed class Source {
        /** A key of the English manifest (MP3 clip). */
        data class Clip(val key: String) : Source()
        /** On-demand TTS; fallback_key = curated manifest key if TTS fails. */
        data class Ondemand(val word: String, val fallback_key: String?) : Source()
        /** Chinese on-demand only (no manifest for zh). */
        data class Zh(val word: String) : Source()
    }

    /**
     * Goes from idle to loading in play, then to playing once MediaPlayer starts. It returns to
     * idle on completion, on any failure, or when stop is called.
     */
    var status by mutableStateOf(Status.idle)
        private set
    /** Bumps when a fresh manifest is loaded. */
    var manifest_version by mutableStateOf(0)
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate keeps state
     * and player changes on the main thread, while network and file work move to IO through
     * withContext.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var manifest: Manifest? = null
    private var manifestStarted = false
    private var player: MediaPlayer? = null
    /**
     * play and stop both increment this counter. A download coroutine or completion listener acts
     * only while the value it captured is still current.
     */
    private var playGeneration = 0

    init {
        // Prime from the persisted manifest so resolution works before the
        // network fetch completes.
        prefs.getString(MANIFEST_PREFS_KEY, null)?.let { manifest = parseManifest(it) }
    }

    // ---- Manifest ----

    private class Manifest(val basePath: String, val words: Set<String>)

    /**
     * Only the keys of the "words" object are kept, and a missing object gives an empty set.
     * Malformed JSON returns null, so callers keep whatever manifest they already had.
     */
    private fun parseManifest(json: String): Manifest? = try {
        val obj = JSONObject(json)
        val words = obj.optJSONObject("words") ?: JSONObject()
        Manifest(
            basePath = obj.optString("base_path"),
            words = words.keys().asSequence().toSet()
        )
    } catch (e: Exception) {
        null
    }

    /** Fire-and-forget fetch of the curated-word manifest, once per instance. */
    fun ensure_manifest() {
        if (manifestStarted) return
        // The flag is set before the launch, so a failed fetch is never retried on this instance.
        // The copy primed in init stays in use.
        manifestStarted = true
        scope.launch {
            val json = withContext(Dispatchers.IO) {
                try {
                    val req = Request.Builder()
                        .url("${RegionConfig.current.api_base}/files/word-audio/en/manifest.json")
                        .build()
                    Http.client.newCall(req).execute().use { resp ->
                        if (resp.code != 200) null else resp.body.string()
                    }
                } catch (e: Exception) {
                    null
                }
            } ?: return@launch
            val parsed = parseManifest(json) ?: return@launch
            manifest = parsed
            // The raw JSON is persisted only after it parses, so the next instance can prime from
            // it.
            prefs.edit().putString(MANIFEST_PREFS_KEY, json).apply()
            // Bumping this value lets composables that read it recompose and resolve again against
            // the new word set.
            manifest_version++
        }
    }

    private fun isCurated(key: String?) = key != null && manifest?.words?.contains(key) == true

    // ---- Resolution ----

    /** @param matched_form curated key used as a fallback when it is in the manifest */
    fun resolve(word: String, matched_form: String? = null): Source? {
        ensure_manifest()
        // Returns null until a manifest exists, even for words that would qualify for TTS.
        if (manifest == null) return null
        val lower = word.lowercase()
        if (isCurated(lower)) return Source.Clip(lower)
        val fallback = matched_form?.takeIf { isCurated(it) }
        // For example, "Don't" becomes "don't": a letter followed by at most 29 letters,
        // apostrophes or hyphens, so it gets TTS. "café" fails the pattern and can only fall back
        // to a curated matched_form clip.
        if (lower.matches(Regex("^[a-z][a-z'-]{0,29}$"))) return Source.Ondemand(lower, fallback)
        return fallback?.let { Source.Clip(it) }
    }

    /**
     * Accepts 1 to 8 Han characters and needs no manifest.
     */
    fun resolve_zh(word: String): Source? =
        if (word.matches(Regex("^\\p{IsHan}{1,8}$"))) Source.Zh(word) else null

    // ---- Playback ----

    fun play(source: Source) {
        stop()
        val generation = ++playGeneration
        status = Status.loading
        scope.launch {
            val file = when (source) {
                is Source.Clip -> ensureClip(source.key)
                is Source.Ondemand ->
                    ensureOndemand(source.word, "en") ?: source.fallback_key?.let { ensureClip(it) }
                is Source.Zh -> ensureOndemand(source.word, "zh")
            }
            // A stop or a newer play may have bumped the counter during the download. In that case
            // this call exits without touching status, because the newer call now owns it.
            if (playGeneration != generation) return@launch // superseded/stopped
            if (file == null) {
                status = Status.idle
                return@launch
            }
            val mp = MediaPlayer()
            try {
                // prepare is synchronous and runs on the main thread, on a file that is already
                // local.
                mp.setDataSource(file.path)
                mp.setOnCompletionListener {
                    if (playGeneration == generation) {
                        status = Status.idle
                        player?.release()
                        player = null
                    }
                }
                mp.prepare()
            } catch (e: Exception) {
                // The half-built player is released here because it was never stored in player.
                mp.release()
                status = Status.idle
                return@launch
            }
            player = mp
            mp.start()
            status = Status.playing
        }
    }

    fun stop() {
        // Bumping the counter first invalidates any download still in flight and any pending
        // completion listener.
        playGeneration++
        try {
            player?.stop()
            player?.release()
        } catch (_: Exception) {
        }
        player = null
        status = Status.idle
    }

    // ---- Cache + fetch ----

    private val enRoot get() = File(cache_root, "word-audio/en")

    private suspend fun ensureClip(key: String): File? {
        // Once a file exists it is reused with no freshness check.
        val dest = File(enRoot, "$key.mp3")
        if (dest.exists()) return dest
        val m = manifest ?: return null
        // URLEncoder form-encodes spaces as "+", but a URL path needs "%20". For example, "ice
        // cream" becomes "ice%20cream".
        val encoded = URLEncoder.encode(key, "UTF-8").replace("+", "%20")
        return download(
            url = RegionConfig.current.api_base + "/files" + m.basePath + "/$encoded.mp3",
            dest = dest,
            authed = false
        )
    }

    private suspend fun ensureOndemand(word: String, lang: String): File? {
        val root = if (lang == "zh") File(cache_root, "word-audio/zh") else enRoot
        // The cache file name uses the raw word, while the URL uses the encoded form. English TTS
        // files sit under en/ondemand, apart from the curated clips.
        val dest = File(root, "ondemand/$word.wav")
        if (dest.exists()) return dest
        val q = if (lang == "zh") "?lang=zh-CN" else ""
        val encoded = URLEncoder.encode(word, "UTF-8").replace("+", "%20")
        return download(
            url = RegionConfig.current.api_base + "/api/word-audio/$encoded$q",
            dest = dest,
            authed = true
        )
    }

    private suspend fun download(url: String, dest: File, authed: Boolean): File? =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder().url(url)
                if (authed) {
                    // If there is no token, the request is sent without an Authorization header.
                    AuthStore.current?.token?.let {
                        req.header("Authorization", "Bearer $it")
                    }
                }
                Http.client.newCall(req.build()).execute().use { resp ->
                    if (resp.code != 200) return@withContext null
                    val bytes = resp.body.bytes()
                    if (bytes.isEmpty()) return@withContext null
                    dest.parentFile?.mkdirs()
                    dest.writeBytes(bytes)
                    dest
                }
            } catch (e: Exception) {
                null
            }
        }

    companion object {
        private const val MANIFEST_PREFS_KEY = "word_audio_manifest_en_v1"

        @Volatile
        private var instance: WordAudio? = null

        fun shared(context: Context): WordAudio =
            instance ?: synchronized(this) {
                instance ?: WordAudio(
                    prefs = context.applicationContext
                        .getSharedPreferences("word_audio", Context.MODE_PRIVATE),
                    cache_root = context.applicationContext.cacheDir
                ).also { instance = it }
            }
    }
}
