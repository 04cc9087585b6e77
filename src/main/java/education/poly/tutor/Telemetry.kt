package education.poly.tutor

import android.content.Context
import android.os.Build
import android.util.Log
import education.poly.tutor.auth.AuthStore
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Crash and diagnostics reporter. Posts log entries to the region's /api/log
 * endpoint.
 *
 * Caught errors go through [error]; uncaught exceptions are stored in shared
 * preferences by the default handler and attached to the next launch's
 * session_start.
 *
 * Nothing is sent until [prepare] runs.
 */
object Telemetry {
    private var app_context: Context? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Random UUID for this app process. */
    val session_id: String = UUID.randomUUID().toString().lowercase()

    private var session_start_sent = false
    private const val prefs_name = "tutor_telemetry"
    private const val pending_crash_key = "pending_crash"
    private val json_media_type = "application/json; charset=utf-8".toMediaType()

    /** Stores the application context; later calls are ignored. */
    fun prepare(context: Context) {
        // Only the first call counts; the application context is kept rather than the caller's, so
        // it lives as long as the process.
        if (app_context != null) return
        app_context = context.applicationContext
    }

    /** Sends session_start once per process, together with any crash saved by the previous run. */
    fun session_start() {
        val ctx = app_context ?: return
        if (session_start_sent) return
        // Set before anything is sent, so a repeat call cannot install the handler twice or resend
        // the entry.
        session_start_sent = true
        install_crash_handler()
        val entries = mutableListOf(session_start_entry(ctx))
        val prefs = ctx.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
        prefs.getString(pending_crash_key, null)?.let { pending ->
            runCatching { entries.add(JSONObject(pending)) }
            // Removed even when it fails to parse, so a malformed entry is not carried into later
            // launches.
            prefs.edit().remove(pending_crash_key).apply()
        }
        scope.launch {
            // Immediately, then retries after 4 and 15 seconds until one succeeds.
            for (delay_seconds in longArrayOf(0, 4, 15)) {
                // Up to three attempts, starting at 0 s, 4 s and 19 s.
                if (delay_seconds > 0) delay(delay_seconds * 1000)
                if (post_log(entries)) return@launch
            }
        }
    }

    /**
     * Track one event. [level] is info|warning|error.
     */
    fun track(message: String, level: String = "info", context: Map<String, Any?> = emptyMap()) {
        // Before prepare, events go only to Logcat and are not queued for later sending.
        if (app_context == null) {
            Log.i("Telemetry", "[$level] $message $context")
            return
        }
        val ctx = JSONObject()
            .put("native", true)
            .put("session_id", session_id)
        // org.json drops a key when it is given null, so JSONObject.NULL keeps the key with an
        // explicit null.
        for ((key, value) in context) ctx.put(key, value ?: JSONObject.NULL)
        val entry = base_entry(level, message).put("context", ctx)
        // One slow retry, without ever piling up parallel requests.
        scope.launch {
            // Both attempts run in sequence in one coroutine, so at most one request per event is
            // in flight.
            if (post_log(listOf(entry))) return@launch
            delay(8000)
            post_log(listOf(entry))
        }
    }

    /** Report a caught error. */
    fun error(message: String, context: Map<String, Any?> = emptyMap()) =
        track(message, "error", context)

    private fun install_crash_handler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val ctx = JSONObject()
                    .put("native", true)
                    .put("session_id", session_id)
                    .put("name", throwable.javaClass.name)
                    .put("reason", throwable.message ?: "")
                    .put("stack", throwable.stackTrace.take(25).joinToString("\n"))
                val entry = base_entry("error", "uncaught_exception").put("context", ctx)
                app_context
                    ?.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putString(pending_crash_key, entry.toString())
                    ?.commit()
            }
            // Passes the crash on so the platform's usual crash handling still runs.
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun app_version(): String =
        "${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}"

    /** Fields shared by every log entry. */
    private fun base_entry(level: String, message: String): JSONObject = JSONObject()
        .put("level", level)
        .put("message", message)
        .put("client_time", Instant.now().toString())
        .put("platform", "android")
        .put("app_version", app_version())
        .put("build_target", "native-${Region.current.name}")

    private fun session_start_entry(ctx: Context): JSONObject = base_entry("info", "session_start")
        .put(
            "context",
            JSONObject()
                .put("native", true)
                .put("session_id", session_id)
                .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("os_version", Build.VERSION.RELEASE)
                .put("locale", Locale.getDefault().toLanguageTag())
                .put("signed_in", AuthStore.shared(ctx).is_signed_in),
        )

    /**
     * POSTs the entries to the log endpoint. Returns whether the server accepted
     * the batch; a failed call yields false.
     */
    private suspend fun post_log(entries: List<JSONObject>): Boolean = withContext(Dispatchers.IO) {
        // True when unprepared, so callers stop retrying instead of looping.
        val ctx = app_context ?: return@withContext true
        val body = JSONObject().put("entries", JSONArray(entries)).toString()
        val request = Request.Builder()
            .url(RegionConfig.current.api_base + "/api/log")
            .post(body.toRequestBody(json_media_type))
            .also { builder ->
                AuthStore.shared(ctx).token?.let {
                    builder.header("Authorization", "Bearer $it")
                }
            }
            .build()
        // The derived client shares the base client's connection pool, and the 10-second limit
        // covers the whole call.
        val short_timeout_client = Http.client.newBuilder()
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
        runCatching {
            // Non-2xx responses and thrown exceptions both give false.
            short_timeout_client.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }
}
