// Stand-in for the app's sync backend (/api/sync and /api/update-availability). Per account, each
// sector table's rows (keyed by id; words by "word:language") are kept with a growing server_seq, and
// deletes as tombstones, in sync/<user id>.json in the data dir. Schema files newer than the client's
// latest_migration are served from the app's own src/main/assets/migrations (relative to the working
// directory): the stand-in holds the same schema as the app it serves.
// Option `--min-build N` (default 0): a client whose build is below N gets 409, and
// /api/update-availability answers it with "store_update_available".
package education.poly.tutor.stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** The app's sync sectors and their tables (SyncEngine's companion). */
private val sectors = mapOf(
    "words" to listOf("words"),
    "texts" to listOf("texts", "text_books", "text_chapters"),
    "chats" to listOf("chats", "chat_messages"),
    "videos" to listOf("videos", "video_playlists", "video_playlist_items"),
    "notes" to listOf("wiki_notes"),
    "day_videos" to listOf("day_videos"),
)

/** Parent table → child table and its parent column: the schema's ON DELETE CASCADE. */
private val children = mapOf("chats" to ("chat_messages" to "chat_id"), "texts" to ("text_chapters" to "text_id"))

/** Authorization header → the build its install sent in `device` (only its first sync carries it). */
private val builds = ConcurrentHashMap<String, Long>()

/** A row's key: its id, or for words (no id column) "word:language", as the client's prune keys it. */
private fun key_of(table: String, row: JSONObject): String? {
    if (table != "words") return row.opt("id") as? String
    val word = row.opt("word") as? String ?: return null
    val language = row.opt("language") as? String ?: return null
    return "$word:$language"
}

object SyncStore {
    /** User id → {seq, rows: {table: {key: row}}, deletes: {table: {key: server_seq}}}. */
    private val stores = HashMap<String, JSONObject>()

    private fun file(user_id: String) = File(data_dir, "sync/$user_id.json")

    /** The users whose store is kept in the data dir. */
    fun users(): List<String> = File(data_dir, "sync").list().orEmpty().map { it.removeSuffix(".json") }

    private fun store(user_id: String) = stores.getOrPut(user_id) {
        file(user_id).takeIf { it.exists() }?.let { JSONObject(it.readText()) }
            ?: JSONObject().put("seq", 0).put("rows", JSONObject()).put("deletes", JSONObject())
    }

    private fun JSONObject.part(kind: String, table: String): JSONObject =
        getJSONObject(kind).optJSONObject(table) ?: JSONObject().also { getJSONObject(kind).put(table, it) }

    private fun JSONObject.next_seq(): Long = (getLong("seq") + 1).also { put("seq", it) }

    private fun JSONObject.delete(table: String, key: String) {
        if (part("rows", table).remove(key) == null && part("deletes", table).has(key)) return
        part("deletes", table).put(key, next_seq())
        val (child, column) = children[table] ?: return
        val rows = part("rows", child)
        for (child_key in rows.keys().asSequence().toList()) {
            if (rows.getJSONObject(child_key).opt(column) == key) delete(child, child_key)
        }
    }

    /** [user_id]'s rows of [table]. */
    @Synchronized
    fun rows(user_id: String, table: String): List<JSONObject> =
        store(user_id).part("rows", table).let { rows -> rows.keys().asSequence().map { rows.getJSONObject(it) }.toList() }

    /** Writes [row] into [user_id]'s [table] as the server's own change, which the next sync hands out. */
    @Synchronized
    fun put(user_id: String, table: String, row: JSONObject) {
        val s = store(user_id)
        val key = key_of(table, row)!!
        s.part("rows", table).put(key, row.put("server_seq", s.next_seq()))
        s.part("deletes", table).remove(key)
        file(user_id).apply { parentFile.mkdirs() }.writeText(s.toString())
    }

    /** Applies one sector's push of [user_id] and gives the answer. */
    @Synchronized
    fun sync(user_id: String, body: JSONObject): JSONObject {
        val latest = body.optString("latest_migration").removeSuffix(".sql")
        val pending = File("src/main/assets/migrations")
            .listFiles { f -> f.name.endsWith(".sql") && f.name.removeSuffix(".sql") > latest }.orEmpty().sortedBy { it.name }
        if (pending.isNotEmpty()) {
            return JSONObject().put("pending_migrations", JSONArray(pending.map { JSONObject().put("name", it.name).put("sql", it.readText()) }))
        }
        val tables = sectors[body.optString("sector")].orEmpty()
        val s = store(user_id)
        val rejected = JSONArray()
        val dirty_rows = body.optJSONObject("dirty_rows") ?: JSONObject()
        for (table in dirty_rows.keys()) {
            val rows = dirty_rows.getJSONArray(table)
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val key = key_of(table, row)
                if (key == null || table !in tables) {
                    rejected.put(JSONObject().put("table_name", table).put("id", key ?: JSONObject.NULL)
                        .put("reason", if (key == null) "missing key columns" else "table not in sector"))
                    continue
                }
                row.remove("dirty")
                s.part("rows", table).put(key, row.put("server_seq", s.next_seq()))
                s.part("deletes", table).remove(key)
            }
        }
        val deletes = body.optJSONArray("deletes") ?: JSONArray()
        for (i in 0 until deletes.length()) {
            val del = deletes.getJSONObject(i)
            if (sectors.values.any { del.optString("table_name") in it }) s.delete(del.getString("table_name"), del.getString("id"))
        }
        if (dirty_rows.length() > 0 || deletes.length() > 0) file(user_id).apply { parentFile.mkdirs() }.writeText(s.toString())

        val since = (body.opt("synced_up_to") as? Number)?.toLong() ?: 0
        val changes = JSONObject()
        val server_deletes = JSONArray()
        for (table in tables) {
            val rows = s.part("rows", table)
            val changed = rows.keys().asSequence().map { rows.getJSONObject(it) }.filter { it.getLong("server_seq") > since }.toList()
            if (changed.isNotEmpty()) changes.put(table, JSONArray(changed))
            val tombstones = s.part("deletes", table)
            for (key in tombstones.keys()) {
                if (tombstones.getLong(key) > since) server_deletes.put(JSONObject().put("table_name", table).put("id", key))
            }
        }
        return JSONObject().put("changes", changes).put("deletes", server_deletes)
            .put("new_synced_up_to", s.getLong("seq")).put("rejected_rows", rejected)
    }
}

fun Route.sync_routes(min_build: Long) {
    post("/api/sync") {
        val user = call.require_user() ?: return@post
        val body = JSONObject(call.receiveText())
        val install = call.request.headers["Authorization"] ?: ""
        body.optJSONObject("device")?.optString("build_number")?.toLongOrNull()?.let { builds[install] = it }
        if ((builds[install] ?: 0) < min_build) {
            return@post call.json(JSONObject().put("message", "This app build is older than the server's minimum build $min_build"), HttpStatusCode.Conflict)
        }
        call.json(SyncStore.sync(user.getString("id"), body))
    }
    post("/api/update-availability") {
        val build = JSONObject(call.receiveText()).optString("build_number").toLongOrNull() ?: 0
        call.json(
            if (build >= min_build) JSONObject().put("status", "up_to_date")
            else JSONObject().put("status", "store_update_available").put("target_version", "$min_build").put("store_links",
                JSONArray().put(JSONObject().put("label", "Android").put("url", "https://app.example/files/android/tutor-native/install.html")))
        )
    }
}
