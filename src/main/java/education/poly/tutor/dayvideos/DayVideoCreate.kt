/*
 * Turns a chat's photos and a voice choice into a server-side day video, and gives back a typed
 * outcome rather than throwing. The public entry point calls the private request helper at most
 * twice. That helper runs on the IO dispatcher and folds every HTTP, parse and network failure
 * into an internal result type. Only the entry point turns that result into the public outcome and
 * its telemetry events. Between the two calls it uploads the reported hashes one at a time, and a
 * single attempt identifier ties all events of one create call together.
 */
package education.poly.tutor.dayvideos

import android.content.Context
import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.Telemetry
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.chat.ChatImageUploader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Day-video create client. One entry point, [create]:
 * POST /api/day-video/create with `{chat_id, voice, attempt_id}`; on a `missing_images` reply,
 * uploads each hash via the shared [ChatImageUploader] and retries once with the SAME attempt_id;
 * maps the result to `{created, day_video_id}` / `failed`; emits the standard telemetry events.
 */
object DayVideoCreate {

    private const val CreatePath = "/api/day-video/create"
    const val min_photos = 3
    private val JsonMedia = "application/json".toMediaType()

    sealed class Outcome {
        data class Created(val day_video_id: String) : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /**
     * Result of one HTTP round trip. A status of 0 in Error marks a transport failure or exception
     * rather than an HTTP code, and errorCategory reports it as "network".
     */
    private sealed class ApiResult {
        data class Created(val day_video_id: String) : ApiResult()
        data class MissingImages(val hashes: List<String>) : ApiResult()
        data class Error(val status: Int, val message: String) : ApiResult()
    }

    suspend fun create(context: Context, chat_id: String, voice: String): Outcome {
        // Generated once per create call and sent with both requests, so the server sees the retry
        // as the same attempt.
        val attemptId = UUID.randomUUID().toString().lowercase()
        track("day_video_create_started", mapOf(
            "attempt_id" to attemptId,
            "surface" to "android",
        ))

        // Only the MissingImages branch falls through to the retry below; Created and Error return
        // at once, so the retry runs at most once per call.
        when (val first = request(context, chat_id, voice, attemptId)) {
            is ApiResult.Created -> {
                track("day_video_created", mapOf("attempt_id" to attemptId))
                return Outcome.Created(first.day_video_id)
            }
            is ApiResult.Error -> {
                Telemetry.track("day_video_create_failed", "error", mapOf(
                    "attempt_id" to attemptId,
                    "stage" to "initial_request",
                    "category" to errorCategory(first.status),
                ))
                return Outcome.Failed(first.message)
            }
            is ApiResult.MissingImages -> {
                track("day_video_create_progress", mapOf(
                    "attempt_id" to attemptId,
                    "stage" to "upload_missing_images",
                    "count" to first.hashes.size,
                ))
                // Uploads stop at the first failure, and hashes already uploaded stay uploaded. An
                // empty hash list skips the loop and goes straight to the retry.
                for (hash in first.hashes) {
                    val ok = ChatImageUploader.shared.ensure_uploaded(hash, true)
                    if (!ok) {
                        Telemetry.track("day_video_create_failed", "error", mapOf(
                            "attempt_id" to attemptId,
                            "stage" to "upload_missing_images",
                            "category" to "missing_upload_failed",
                        ))
                        return Outcome.Failed("photo upload failed")
                    }
                }
            }
        }

        track("day_video_create_progress", mapOf(
            "attempt_id" to attemptId,
            "stage" to "retry_request",
        ))
        when (val retry = request(context, chat_id, voice, attemptId)) {
            is ApiResult.Created -> {
                track("day_video_created", mapOf("attempt_id" to attemptId))
                return Outcome.Created(retry.day_video_id)
            }
            is ApiResult.Error -> {
                Telemetry.track("day_video_create_failed", "error", mapOf(
                    "attempt_id" to attemptId,
                    "stage" to "retry_request",
                    "category" to errorCategory(retry.status),
                ))
                return Outcome.Failed(retry.message)
            }
            is ApiResult.MissingImages -> {
                // A second missing_images reply ends the call as a failure instead of starting
                // another upload round, which caps the work at one upload pass.
                Telemetry.track("day_video_create_failed", "error", mapOf(
                    "attempt_id" to attemptId,
                    "stage" to "retry_request",
                    "category" to "still_missing",
                ))
                return Outcome.Failed("photos still missing after upload")
            }
        }
    }

    private suspend fun request(context: Context, chatId: String, voice: String, attemptId: String): ApiResult =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("chat_id", chatId).put("voice", voice).put("attempt_id", attemptId).toString()
            val builder = Request.Builder()
                .url(RegionConfig.current.api_base + CreatePath)
                .post(payload.toRequestBody(JsonMedia))
            AuthStore.shared(context).token?.let { builder.header("Authorization", "Bearer $it") }
            // Derives a client from the shared one that adds a 30-second cap on the whole call;
            // the shared client itself is left unchanged.
            val client = Http.client.newBuilder().callTimeout(30, TimeUnit.SECONDS).build()
            try {
                client.newCall(builder.build()).execute().use { response ->
                    val body = try { JSONObject(response.body?.string().orEmpty()) } catch (_: Exception) { JSONObject() }
                    when (response.code) {
                        in 200..299 -> when {
                            // A 2xx reply counts as created only with a non-empty day_video_id;
                            // result "created" without an id falls through to "unexpected
                            // response".
                            body.optString("result") == "created" && body.optString("day_video_id").isNotEmpty() ->
                                ApiResult.Created(body.getString("day_video_id"))
                            body.optString("result") == "missing_images" -> {
                                val arr = body.optJSONArray("missing_images")
                                // If the array is absent the list is empty, which sends create
                                // straight to the retry with no uploads.
                                ApiResult.MissingImages((0 until (arr?.length() ?: 0)).map { arr!!.getString(it) })
                            }
                            else -> ApiResult.Error(response.code, "unexpected response")
                        }
                        else -> ApiResult.Error(response.code, body.optString("message").ifEmpty { "request failed (${response.code})" })
                    }
                }
            } catch (_: Exception) {
                // Any exception thrown inside the block, such as a timeout or a connection
                // failure, maps to status 0.
                ApiResult.Error(0, "network error")
            }
        }

    /**
     * Worked cases: 0 gives "network", 403 gives "auth", 422 gives "validation", and 500 gives
     * "server". An unexpected 2xx reply such as 200 also lands in "server".
     */
    private fun errorCategory(status: Int): String = when {
        status == 0 -> "network"
        status == 401 || status == 403 -> "auth"
        status in 400..499 -> "validation"
        else -> "server"
    }

    /**
     * Used for non-error events and passes the props as the named context argument; failure events
     * call Telemetry.track directly with an extra "error" argument.
     */
    private fun track(event: String, props: Map<String, Any>) =
        Telemetry.track(event, context = props)
}
