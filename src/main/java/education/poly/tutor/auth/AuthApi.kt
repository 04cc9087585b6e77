/*
 * Sends sign-in and profile requests as JSON to the current region's API base and turns the JSON
 * replies into the data classes declared here. The email and SMS entry points go through send_code
 * or verify, and both of those call post. post runs on the IO dispatcher, adds a bearer token when
 * one is given, and throws ApiError on a non-success status. me builds its own GET request with
 * the same token header and the same kind of error. One shared OkHttpClient, with 20-second
 * connect and read timeouts, serves every call.
 */
package education.poly.tutor.auth

import org.json.JSONObject
import education.poly.tutor.RegionConfig
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Gives null both when the key is absent and when it holds JSON null, so a JSON null never goes
 * through getString.
 */
fun JSONObject.opt_string(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

/**
 * Auth API client. Supports both email codes and SMS codes.
 * Requests go to the API base of the current region.
 */
object AuthApi {
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * result falls back to an empty string when the reply lacks it, code and masked_phone stay
     * null when absent, and third_party_signature defaults to false.
     */
    data class SendCodeResult(
        val result: String,
        val code: String?,
        val masked_phone: String?,
        val third_party_signature: Boolean,
    )

    data class AuthUser(
        val id: String,
        val email: String?,
        val name: String?,
        val username: String?,
        val mother_locale: String?,
        val learning_locale: String?,
    ) {
        // JSONObject.put with a null value leaves that key out. from_json then reads the missing
        // key back as null, so a round trip keeps the same fields.
        fun to_json(): String = JSONObject().apply {
            put("id", id); put("email", email); put("name", name)
            put("username", username)
            put("mother_locale", mother_locale)
            put("learning_locale", learning_locale)
        }.toString()

        companion object {
            // Only id is required: getString throws JSONException when it is missing.
            fun from_json(json: JSONObject): AuthUser = AuthUser(
                id = json.getString("id"),
                email = json.opt_string("email"),
                name = json.opt_string("name"),
                username = json.opt_string("username"),
                mother_locale = json.opt_string("mother_locale"),
                learning_locale = json.opt_string("learning_locale"),
            )
        }
    }

    data class VerifyResult(val token: String, val user: AuthUser)

    class ApiError(message: String) : Exception(message)

    suspend fun send_email_code(email: String): SendCodeResult =
        send_code("/api/auth/email/send-code", mapOf("email" to email))

    /**
     * The device's default time-zone id is sent with every verify request, both email and SMS.
     */
    suspend fun verify_email(email: String, code: String): VerifyResult =
        verify(
            "/api/auth/email/verify",
            mapOf("email" to email, "code" to code, "timezone" to TimeZone.getDefault().id),
        )

    suspend fun send_sms_code(phone: String): SendCodeResult =
        send_code("/api/auth/sms/send-code", mapOf("phone" to phone))

    suspend fun verify_sms(phone: String, code: String): VerifyResult =
        verify(
            "/api/auth/sms/verify",
            mapOf("phone" to phone, "code" to code, "timezone" to TimeZone.getDefault().id),
        )

    /**
     * Unlike verify, this reply body must be the user object itself, not one wrapped under "user".
     */
    suspend fun update_profile(
        fields: Map<String, String>,
        token: String?,
    ): AuthUser = AuthUser.from_json(post("/api/auth/update-profile", fields, token))

    /**
     * A missing response body becomes "{}", and from_json then throws JSONException for the
     * missing id rather than an ApiError.
     */
    suspend fun me(token: String?): AuthUser = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("${RegionConfig.current.api_base}/api/auth/me")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiError("HTTP ${resp.code}")
            AuthUser.from_json(JSONObject(resp.body?.string() ?: "{}"))
        }
    }

    private suspend fun send_code(path: String, body: Map<String, String>): SendCodeResult {
        val j = post(path, body)
        return SendCodeResult(
            result = j.optString("result"),
            code = j.opt_string("code"),
            masked_phone = j.opt_string("masked_phone"),
            third_party_signature = j.optBoolean("third_party_signature", false),
        )
    }

    private suspend fun verify(path: String, body: Map<String, String>): VerifyResult {
        val j = post(path, body)
        return VerifyResult(
            token = j.getString("token"),
            user = AuthUser.from_json(j.getJSONObject("user")),
        )
    }

    /**
     * token defaults to null, so the send and verify calls go out without an Authorization header.
     */
    private suspend fun post(
        path: String, body: Map<String, String>, token: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val json = JSONObject().apply { body.forEach { (k, v) -> put(k, v) } }
        val req = Request.Builder().url("${RegionConfig.current.api_base}$path")
            .header("Content-Type", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // Prefer the server's error message when the body is JSON
                val msg = try {
                    // For example, a 429 reply with {"message":"Too many"} throws ApiError("Too
                    // many"). A body that isn't JSON throws here, is caught, and falls back to
                    // "HTTP 429".
                    JSONObject(text).opt_string("message")
                } catch (e: Exception) {
                    null
                }
                throw ApiError(msg ?: "HTTP ${resp.code}")
            }
            // A success reply that isn't JSON throws JSONException to the caller.
            JSONObject(text)
        }
    }
}
