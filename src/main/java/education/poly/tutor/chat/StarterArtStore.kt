package education.poly.tutor.chat

import android.content.Context
import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

// Starter-task cover art, fetched from GET /starter-tasks/<slug>.jpg and cached
// on disk under the app cache dir. Best-effort throughout: a miss or a network
// error just yields null.
object StarterArtStore {
    private val mutex = Mutex()
    private var cacheRoot: File? = null

    // One fetch per slug at a time; concurrent callers await the same result.
    private val inFlight = mutableMapOf<String, CompletableDeferred<ByteArray?>>()

    // Slugs the server has no cover for, remembered for the process lifetime so
    // misses don't re-fetch.
    private val missing = mutableSetOf<String>()

    /**
     * Only the first call takes effect; later calls keep the application cache dir captured then.
     */
    fun prepare(context: Context) {
        if (cacheRoot == null) cacheRoot = context.applicationContext.cacheDir
    }

    private val cacheDir: File get() = File(cacheRoot, "starter-art")

    // Returns the cached cover bytes when known; fetches + persists on miss.
    suspend fun art(slug: String): ByteArray? {
        if (slug.isEmpty()) return null
        // Known misses return here without touching disk or network.
        mutex.withLock { if (slug in missing) return null }

        val file = File(cacheDir, "$slug.jpg")
        // A cover on disk wins outright, so once written it is never fetched again, even across
        // process restarts.
        val cached = withContext(Dispatchers.IO) { if (file.exists()) file.readBytes() else null }
        if (cached != null) return cached

        val deferred: CompletableDeferred<ByteArray?>
        var isOwner = false
        // Lookup and registration share one locked block, so exactly one caller per slug becomes
        // owner and the rest await its deferred.
        mutex.withLock {
            val existing = inFlight[slug]
            if (existing != null) {
                deferred = existing
            } else {
                deferred = CompletableDeferred()
                inFlight[slug] = deferred
                isOwner = true
            }
        }
        if (!isOwner) return deferred.await()

        // The fetch and its bookkeeping go on when this caller is cancelled, so the deferred is
        // always completed and removed.
        return withContext(NonCancellable) {
            val bytes = fetch(slug, file)
            // Completing before removal lets callers that joined in the gap still receive this result.
            deferred.complete(bytes)
            mutex.withLock {
                inFlight.remove(slug)
                // Any null, including a transient network failure, marks the slug missing until the
                // process restarts.
                if (bytes == null) missing.add(slug)
            }
            bytes
        }
    }

    private suspend fun fetch(slug: String, file: File): ByteArray? {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("${RegionConfig.current.api_base}/starter-tasks/$slug.jpg")
                .build()
            try {
                Http.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val body = response.body?.bytes() ?: return@use null
                    file.parentFile?.mkdirs()
                    // Only a successful non-null body is written, before it is returned, so the
                    // next call finds it on disk.
                    file.writeBytes(body)
                    body
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
