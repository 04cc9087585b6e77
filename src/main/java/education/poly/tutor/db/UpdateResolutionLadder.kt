/*
 * Asks the server whether this install needs an update and turns the reply into an
 * UpdateResolution.Outcome. It posts a JSON description of the install, with a bearer token when
 * one is stored. Any thrown failure, non-2xx status or missing body becomes Outcome.Error.
 * Otherwise the JSON reply is flattened into a plain map and passed, with the dev-install flag, to
 * interpret. A Stranded outcome is also sent to telemetry, tagged with the reply's distribution
 * value.
 */
package education.poly.tutor.db

import android.content.Context

import education.poly.tutor.BuildConfig
import education.poly.tutor.DeviceInfo
import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.Telemetry
import education.poly.tutor.auth.AuthStore

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

private val json_media_type = "application/json; charset=utf-8".toMediaType()

suspend fun UpdateResolution.resolve(context: Context): UpdateResolution.Outcome =
    withContext(Dispatchers.IO) {
        val json_body = JSONObject()
            .put("install_id", DeviceInfo.install_id(context))
            .put("platform", "android")
            .put("native_version", BuildConfig.VERSION_NAME)
            .put("build_number", BuildConfig.VERSION_CODE.toString())
            .put("runtime_version", BuildConfig.VERSION_CODE.toString())
            .put("channel", DeviceInfo.channel)
            .put("update_check", "unavailable")
            .put("current_update_id", JSONObject.NULL)
        val request = Request.Builder()
            .url("${RegionConfig.current.api_base}/api/update-availability")
            .post(json_body.toString().toRequestBody(json_media_type))
            .apply {
                // Without a stored token the request is still sent, just without an Authorization
                // header.
                AuthStore.shared(context).token?.let { header("Authorization", "Bearer $it") }
            }
            .build()
        // newBuilder shares the base client's connection pool and settings, and only this call
        // gets a 15-second limit covering the whole request.
        val client = Http.client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()
        // runCatching also catches JSON parse errors, so a malformed body yields Error as well.
        val data = runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext UpdateResolution.Outcome.Error
                JSONObject(response.body?.string() ?: return@withContext UpdateResolution.Outcome.Error)
            }
        }.getOrElse { return@withContext UpdateResolution.Outcome.Error }

        // store_links becomes a list of label/url maps; JSON nulls elsewhere become null
        val parsed = buildMap<String, Any?> {
            data.keys().forEach { key ->
                put(key, when (key) {
                    "store_links" -> data.optJSONArray(key).let { links ->
                        (0 until (links?.length() ?: 0)).map { i ->
                            val item = links!!.getJSONObject(i)
                            mapOf("label" to item.opt("label"), "url" to item.opt("url"))
                        }
                    }
                    else -> data.opt(key).takeUnless { it == JSONObject.NULL }
                })
            }
        }
        this@resolve.interpret(parsed, DeviceInfo.is_dev_install).also { outcome ->
            if (outcome is UpdateResolution.Outcome.Stranded) {
                Telemetry.track("stranded_update", context = mapOf(
                    "distribution" to (parsed["distribution"] as? String ?: "unknown")
                ))
            }
        }
    }
