/*
 * Sends text to the backend translate endpoint, either one string or a list. Both public calls go
 * through request, which posts JSON with an optional bearer token and reads the "translations"
 * array. Single translation takes the first entry, trimmed, and treats blank as null. Batch
 * translation rejects empty input and any result count that differs from the input count, so
 * results line up index by index with the inputs.
 */
package education.poly.tutor.chat

import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.auth.AuthStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object TranslateApi {

    suspend fun translate(
        text: String,
        source_locale: String,
        target_locale: String,
    ): String? {
        val body = JSONObject().apply {
            put("text", text)
            put("source_locale", source_locale)
            put("target_locale", target_locale)
        }
        // A single text still comes back as an array; only its first element is used, under a
        // 15-second read timeout.
        return request(body, timeoutSeconds = 15)?.firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    suspend fun translate_batch(
        texts: List<String>,
        source_locale: String,
        target_locale: String,
    ): List<String>? {
        // An empty list returns null without any network call.
        if (texts.isEmpty()) return null
        val body = JSONObject().apply {
            put("text", JSONArray(texts))
            put("source_locale", source_locale)
            put("target_locale", target_locale)
        }
        val results = request(body, timeoutSeconds = 60) ?: return null
        // With 3 inputs and 2 translations this returns null rather than a misaligned list; batch
        // entries are not trimmed.
        if (results.size != texts.size) return null
        return results
    }

    // Returns null on any failure: request errors, HTTP errors or a missing "translations" array.
    private suspend fun request(
        body: JSONObject,
        timeoutSeconds: Long,
    ): List<String>? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(RegionConfig.current.api_base + "/api/translate")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .apply { AuthStore.current?.token?.let { header("Authorization", "Bearer $it") } }
                .build()
            // newBuilder keeps the shared client's connection pool and settings, changing only the
            // read timeout for this call.
            val client = Http.client.newBuilder()
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val obj = JSONObject(resp.body!!.string())
                val arr = obj.optJSONArray("translations") ?: return@withContext null
                List(arr.length()) { i -> arr.optString(i) }
            }
        } catch (e: Exception) {
            // Parse errors and network failures are swallowed silently here, unlike
            // TitleGenerator, which logs them.
            null
        }
    }
}
