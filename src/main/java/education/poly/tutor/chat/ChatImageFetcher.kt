package education.poly.tutor.chat

import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.Telemetry
import education.poly.tutor.auth.AuthStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Retrieves chat photos whose stored paths no longer have a file on disk, pulling the bytes
 * back from the server on demand.
 *
 * Best-effort: a failed fetch is remembered and reported, and the caller gets false.
 */
class ChatImageFetcher {

    /** In-flight downloads by digest, so concurrent callers share one request. */
    private val in_flight = mutableMapOf<String, CompletableDeferred<Boolean>>()

    /** Digests already known to be unretrievable this process. */
    private val failed = mutableSetOf<String>()

    /**
     * True only when the photo is on disk after the call. A path not shaped like
     * chat-images/<hash>.jpg, or a digest that already failed, returns false without any network
     * request.
     */
    suspend fun ensure_local(stored_path: String): Boolean {
        val digest = ChatImageStore.hash_from(stored_path) ?: return false
        if (ChatImageStore.exists(digest)) return true
        if (digest in failed) return false

        // A second caller for the same digest awaits the first caller's result instead of starting
        // another download.
        val pending = in_flight[digest]
        val ok = if (pending != null) {
            pending.await()
        } else {
            val deferred = CompletableDeferred<Boolean>()
            in_flight[digest] = deferred
            // The download, its result and the removal go on when this caller is cancelled, so
            // waiters and later callers still get an answer.
            withContext(NonCancellable) {
                val result = download(digest)
                deferred.complete(result)
                // Once complete, later calls find either the file on disk or the digest in failed.
                in_flight.remove(digest)
                result
            }
        }
        // Every caller that got false, including those that only awaited, records the digest and
        // sends its own event.
        if (!ok) {
            failed += digest
            Telemetry.track(
                "chat_image_restore_failed",
                "warn",
                mapOf("digest" to digest),
            )
        }
        return ok
    }

    private suspend fun download(digest: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${RegionConfig.current.api_base}/api/chat/image?hash=$digest")
                .apply {
                    // With no signed-in user, the request goes out without an Authorization
                    // header.
                    AuthStore.current?.token?.let { header("Authorization", "Bearer $it") }
                }
                .build()
            Http.client.newCall(request).execute().use { response ->
                if (response.code != 200) return@use false
                val body = response.body.bytes()
                if (body.isEmpty()) return@use false

                // The saved content's digest must match the one that was requested.
                val saved = ChatImageStore.save(body) ?: return@use false
                // Both digests are lowercase hex, so an exact comparison works. Bytes that don't
                // match still stay saved under their own digest.
                saved.hash == digest
            }
        } catch (e: Exception) {
            // Any network or I/O exception counts as a failed fetch.
            false
        }
    }

    companion object {
        val shared = ChatImageFetcher()
    }
}
