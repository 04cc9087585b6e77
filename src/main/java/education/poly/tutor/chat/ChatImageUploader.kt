package education.poly.tutor.chat

import androidx.compose.runtime.mutableStateMapOf
import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.Telemetry
import education.poly.tutor.auth.AuthStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/// Uploads chat images by digest and remembers which digests are already
/// uploaded.
class ChatImageUploader {
    /// Digest → state. Set when ensure_uploaded is called and updated as the
    /// upload progresses.
    val states = mutableStateMapOf<String, UploadState>()

    /// Pending (in-flight) uploads keyed by digest. Lets concurrent ensure_uploaded
    /// calls for the same digest collapse onto a single upload.
    private val in_flight = mutableMapOf<String, CompletableDeferred<Boolean>>()

    /// Return true if the digest is uploaded. Returns false on error.
    suspend fun ensure_uploaded(hash: String, force: Boolean = false): Boolean {
        // With force, the remembered set is skipped, but a call still joins an upload already in
        // flight.
        if (!force && uploaded.contains(hash)) {
            states[hash] = UploadState.done
            return true
        }
        val pending = in_flight[hash]
        // A waiter returns the first caller's result and leaves states to that caller.
        if (pending != null) return pending.await()

        states[hash] = UploadState.uploading
        val gate = CompletableDeferred<Boolean>()
        in_flight[hash] = gate
        // The upload and its bookkeeping go on when this caller is cancelled, so the gate and the
        // state always settle.
        return withContext(NonCancellable) {
            val ok = upload(hash)
            // Complete the gate before removing it so callers already waiting receive this result, and
            // a later call starts a fresh upload.
            gate.complete(ok)
            in_flight.remove(hash)
            if (ok) {
                uploaded.add(hash)
                states[hash] = UploadState.done
            } else {
                states[hash] = UploadState.failed
                Telemetry.error("chat_image_upload_failed", mapOf("digest" to hash))
            }
            ok
        }
    }

    private val uploaded = mutableSetOf<String>()

    enum class UploadState { uploading, done, failed }

    companion object {
        val shared: ChatImageUploader = ChatImageUploader()
    }

}

private suspend fun ChatImageUploader.upload(hash: String): Boolean = withContext(Dispatchers.IO) {
    val f = ChatImageStore.file_for(hash)
    val bytes: ByteArray? = try {
        if (f.exists()) f.readBytes() else null
    } catch (_: Exception) { null }
    // A missing, unreadable or empty file counts as a failure without sending a request.
    if (bytes == null || bytes.isEmpty()) return@withContext false

    try {
        val builder = Request.Builder()
            .url("${RegionConfig.current.api_base}/api/chat/image?hash=$hash")
            .put(bytes.toRequestBody("image/jpeg".toMediaType()))
            .header("X-Chat-Image-Size", bytes.size.toString())
        // Without a token the request goes out unauthenticated.
        AuthStore.current?.token?.let { builder.header("Authorization", "Bearer $it") }
        val client = Http.client.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        // Any non-2xx status or exception yields false; use closes the response.
        client.newCall(builder.build()).execute().use { it.isSuccessful }
    } catch (_: Exception) {
        false
    }
}
