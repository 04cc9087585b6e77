package education.poly.tutor.home

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Client-side state for the tutorial videos: which ids have been watched
 * (persisted), whether the welcome banner was dismissed, and the video urls
 * from the tutorials manifest (`/files/tutorials/manifest.json`), fetched
 * lazily and cached.
 */
class TutorialsStore private constructor(private val prefs: SharedPreferences) {

    /** Tutorial ids already watched. */
    var watched_ids: Set<String> by mutableStateOf(emptySet())
        private set

    /** Whether the home welcome banner was manually dismissed. */
    var banner_dismissed: Boolean by mutableStateOf(false)
        private set

    /** Video URLs keyed by tutorial id, resolved from the manifest. */
    var urls: Map<String, String> by mutableStateOf(emptyMap())
        private set

    /**
     * Main dispatcher keeps state writes on the main thread; SupervisorJob stops one failed launch
     * from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var refreshed = false

    init {
        watched_ids = prefs.getStringSet(KEY_WATCHED, emptySet()) ?: emptySet()
        banner_dismissed = prefs.getBoolean(KEY_BANNER_DISMISSED, false)
        // Applies the last fetched manifest so urls are available before, or without, a network
        // fetch.
        prefs.getString(KEY_MANIFEST, null)?.let { apply_manifest(it) }
    }

    /** The catalog with missing urls filled in from the manifest. */
    val all: List<TutorialVideo>
        get() = catalog.map { t -> if (t.url == null) t.copy(url = urls[t.id]) else t }

    /** True when any video has a url and hasn't been watched and the banner
     * hasn't been dismissed. */
    val show_banner: Boolean
        get() = !banner_dismissed && all.any { it.url != null && it.id !in watched_ids }

    /** First catalog video not yet watched (and has a url), for the banner button. */
    val first_unwatched: TutorialVideo?
        get() = all.firstOrNull { it.url != null && it.id !in watched_ids }

    /** Kick off the one-time manifest fetch (idempotent; persists the result). */
    fun refresh() {
        if (refreshed) return
        // The flag is set before the fetch starts, so a failed fetch is not retried until the
        // process restarts.
        refreshed = true
        scope.launch {
            val body = withContext(Dispatchers.IO) {
                try {
                    val req = Request.Builder()
                        .url("${RegionConfig.current.api_base}/files/tutorials/manifest.json")
                        .build()
                    Http.client.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) null else resp.body.string()
                    }
                } catch (e: Exception) {
                    // Any network or IO failure ends the fetch quietly and keeps the cached urls.
                    null
                }
            } ?: return@launch
            // The raw body is stored so the next start can re-parse it in init without waiting on
            // the network.
            apply_manifest(body)
            prefs.edit().putString(KEY_MANIFEST, body).apply()
        }
    }

    private fun apply_manifest(json: String) {
        // A manifest that fails to parse leaves the current urls untouched.
        parse_tutorials_manifest(json, RegionConfig.current.api_base)?.let { urls = it }
    }

    fun mark_watched(id: String) {
        // Assigns a new set instead of mutating the old one, so Compose sees the change; marking
        // an id twice changes nothing.
        watched_ids = watched_ids + id
        prefs.edit().putStringSet(KEY_WATCHED, watched_ids).apply()
    }

    fun dismiss_banner() {
        banner_dismissed = true
        prefs.edit().putBoolean(KEY_BANNER_DISMISSED, true).apply()
    }

    companion object {
        private const val KEY_WATCHED = "tutorial_watched_ids"
        private const val KEY_BANNER_DISMISSED = "welcome_banner_dismissed"
        private const val KEY_MANIFEST = "tutorials_manifest_v1"

        /** Catalog to ship. Entries without a url get theirs from the manifest. */
        val catalog: List<TutorialVideo> = listOf(
            TutorialVideo("welcome", "welcome_video", null)
        )

        @Volatile private var INSTANCE: TutorialsStore? = null

        fun shared(context: Context): TutorialsStore =
            INSTANCE ?: synchronized(this) {
                // Uses the application context so the singleton never holds an Activity.
                INSTANCE ?: TutorialsStore(
                    context.applicationContext.getSharedPreferences("tutorials", Context.MODE_PRIVATE)
                ).also { INSTANCE = it }
            }
    }
}
