/*
 * Returns thumbnail image bytes for a day video id. It reads a cached JPEG from the app cache
 * directory first; otherwise it downloads the image over HTTP and saves it to disk. prepare stores
 * the application context and cache directory, and the context supplies the stored bearer token,
 * so without it requests carry no token. Concurrent callers for one id share a single download
 * through a mutex-guarded map of deferreds.
 */
package education.poly.tutor.dayvideos

import android.annotation.SuppressLint
import android.content.Context
import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.auth.AuthStore
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Disk-cached, de-duplicated thumbnail fetcher. */
object DayVideoThumbs {
    @SuppressLint("StaticFieldLeak")
    private var app_context: Context? = null
    private var cache_root: File? = null
    private val mutex = Mutex()
    /**
     * Holds one entry per id while its download runs; only the owning caller adds and removes it,
     * both under mutex.
     */
    private val in_flight = mutableMapOf<String, CompletableDeferred<ByteArray?>>()

    fun prepare(context: Context) {
        // Only the first call sets the fields; later calls keep the first context.
        if (app_context == null) {
            app_context = context.applicationContext
            cache_root = context.applicationContext.cacheDir
        }
    }

    private val directory: File get() = File(cache_root, "day-thumbs")

    suspend fun thumbnail(id: String): ByteArray? {
        val file = File(directory, "$id.jpg")
        withContext(Dispatchers.IO) {
            if (file.exists()) file.readBytes() else null
        }?.let { return it }

        var owner = false
        // The check and insert happen in one locked step, so exactly one caller per id becomes
        // owner.
        val deferred = mutex.withLock {
            val existing = in_flight[id]
            if (existing != null) {
                return@withLock existing
            }
            val created = CompletableDeferred<ByteArray?>()
            in_flight[id] = created
            owner = true
            created
        }

        // A request is already in flight — join it.
        if (!owner) {
            return deferred.await()
        }

        // Fetching happens outside the lock, so other ids are not blocked meanwhile. It and its
        // bookkeeping go on when this caller is cancelled, so the deferred is always completed
        // and removed.
        return withContext(NonCancellable) {
            val bytes = fetch(id, file)
            // Joiners receive null too when the download fails; no file is written, so a later
            // call tries again.
            deferred.complete(bytes)
            mutex.withLock { in_flight.remove(id) }
            bytes
        }
    }

    private suspend fun fetch(id: String, file: File): ByteArray? =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("${RegionConfig.current.api_base}/api/day-video/$id/thumbnail")
                .apply {
                    // Attach the bearer token when a session is stored.
                    app_context?.let { context ->
                        AuthStore.shared(context)
                            .token?.let { header("Authorization", "Bearer $it") }
                    }
                }
                .build()

            try {
                Http.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    // A non-success status or a missing body gives null and leaves the cache
                    // untouched.
                    val bytes = response.body?.bytes() ?: return@withContext null
                    file.parentFile?.mkdirs()
                    file.writeBytes(bytes)
                    bytes
                }
            } catch (_: Exception) {
                null
            }
        }
}
