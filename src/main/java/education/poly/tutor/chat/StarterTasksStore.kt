/*
 * Keeps starter tasks as Compose state, seeded at construction from a cached JSON payload and
 * replaced by refresh, which fetches that payload from the regional API with the current auth
 * token. Cache and network text both pass through parse_payload, and shared gives one process-wide
 * instance over application-context preferences.
 */
package education.poly.tutor.chat

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

import education.poly.tutor.Http
import education.poly.tutor.RegionConfig
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.db.Json

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

class StarterTasksStore(private val prefs: SharedPreferences) {
    companion object {
        private const val cache_key = "starter_tasks_cache_v2"
        private const val refresh_throttle_s = 60.0

        @Volatile private var instance: StarterTasksStore? = null
        fun shared(context: Context): StarterTasksStore =
            instance ?: synchronized(this) {
                instance ?: StarterTasksStore(
                    context.applicationContext.getSharedPreferences("starter_tasks", Context.MODE_PRIVATE),
                ).also { instance = it }
            }

        /**
         * Invalid JSON or a missing "tasks" list yields an empty list; non-map rows and rows that
         * from_row maps to null are dropped.
         */
        private fun parse_payload(json: String): List<StarterTask> {
            val plain = try {
                Json.to_plain(JSONObject(json))
            } catch (_: Exception) {
                return emptyList()
            }
            val root = plain as? Map<*, *> ?: return emptyList()
            val list = root["tasks"] as? List<*> ?: return emptyList()
            return list.mapNotNull { (it as? Map<String, Any?>)?.let { row -> StarterTask.from_row(row) } }
        }
    }

    private val tasksState = mutableStateOf<List<StarterTask>>(emptyList())
    val tasks: List<StarterTask> get() = tasksState.value
    /**
     * Null until the first successful refresh and kept only in memory, so the first call in a
     * process is never throttled.
     */
    private var last_fetch_ms: Long? = null

    init {
        val cached = prefs.getString(cache_key, null)
        if (cached != null) setTasks(parse_payload(cached))
    }

    private fun setTasks(list: List<StarterTask>) {
        tasksState.value = list
    }

    suspend fun refresh(force: Boolean = false) {
        // Skip the request if the last successful fetch is recent enough.
        last_fetch_ms?.let { last ->
            if (!force && System.currentTimeMillis() - last < refresh_throttle_s * 1000) return
        }
        val token = AuthStore.current?.token ?: return
        val json = withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url(RegionConfig.current.api_base + "/api/starter-tasks?v=2&tv=1")
                    .header("Authorization", "Bearer $token")
                    .build()
                Http.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    resp.body.string()
                }
            } catch (_: Exception) { null }
        } ?: return
        val tasks = parse_payload(json)
        // An empty or failed result leaves the list, cache and throttle time unchanged, so the
        // next call retries.
        if (tasks.isEmpty()) return
        last_fetch_ms = System.currentTimeMillis()
        setTasks(tasks)
        // Caches the raw JSON, not the parsed list, so init reparses it with the same rules.
        prefs.edit().putString(cache_key, json).apply()
    }
}
