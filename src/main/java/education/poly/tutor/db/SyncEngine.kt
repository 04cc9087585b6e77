package education.poly.tutor.db

import android.content.Context
import android.util.Log
import education.poly.tutor.DeviceInfo
import education.poly.tutor.I18n
import education.poly.tutor.RegionConfig
import education.poly.tutor.Telemetry
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Bidirectional sync engine.
 *
 * Sends dirty rows + deletes per sector, receives changed rows from server,
 * applies them locally, clears dirty flags.
 */
class SyncEngine(
    private val app_context: Context,
    private val get_db: () -> Database?,
    private val get_token: () -> String?,
) {
    /**
     * A single sync response may take up to 300 s to read before the call fails.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    private val is_syncing_state = MutableStateFlow(false)
    val is_syncing: StateFlow<Boolean> = is_syncing_state.asStateFlow()

    private val last_error_state = MutableStateFlow<String?>(null)
    val last_error: StateFlow<String?> = last_error_state.asStateFlow()

    private val last_synced_at_state = MutableStateFlow<Instant?>(null)
    val last_synced_at: StateFlow<Instant?> = last_synced_at_state.asStateFlow()

    /** Set when the server answers a sync with HTTP 409 (client behind).
     *  While true, sync() does nothing. */
    private val blocked_state = MutableStateFlow(false)
    val blocked_by_client_behind: StateFlow<Boolean> = blocked_state.asStateFlow()

    /** Outcome of the auto-update attempt started after a 409. */
    private val update_block_state = MutableStateFlow<UpdateResolution.Outcome?>(null)
    val update_block: StateFlow<UpdateResolution.Outcome?> = update_block_state.asStateFlow()

    /** Summed `rejected_rows` reported by the server across syncs this session. */
    private val rejected_writes_count_state = MutableStateFlow(0)
    val rejected_writes_count: StateFlow<Int> = rejected_writes_count_state.asStateFlow()

    /**
     * This is an atomic flag, not the state flow. Both are kept in step, and this one guards
     * re-entry: its check and set are one step, so two callers on IO threads can't both pass.
     */
    private val syncing = AtomicBoolean(false)
    private var self_heal_attempted = false
    private var device_payload_sent = false

    /** Thrown by post_sync so sync() can distinguish a 409 (client behind) from
     *  ordinary failures — and so it fails loudly instead of mis-parsing a non-object body. */
    class SyncHttpError(val status: Int, message: String) : Exception(message)

    suspend fun sync_all() {
        sync(sectors.map { it.first })
    }

    suspend fun sync(sector_names: List<String>, full_resync: Boolean = false): Unit = withContext(Dispatchers.IO) {
        // Skip while a sync is running or the client is blocked as behind.
        if (blocked_state.value || !syncing.compareAndSet(false, true)) return@withContext
        val startedAt = Instant.now()
        is_syncing_state.value = true
        last_error_state.value = null

        try {
            for (sector in sectors) {
                // Sectors run in the companion's order, not the caller's. Unknown names are
                // ignored. The first failing sector aborts the rest, and sectors already committed
                // stay committed.
                if (sector.first in sector_names) {
                    sync_sector(sector, full_resync)
                }
            }
            last_synced_at_state.value = Instant.now()
        } catch (e: SyncHttpError) {
            if (e.status == 409) {
                // Client is behind the server: block further syncs and try to update.
                report_sync_failed(e, startedAt)
                // Blocked stays true for every outcome except Error. Nothing shown here clears it
                // afterwards, so sync() keeps returning early.
                blocked_state.value = true
                update_block_state.value = UpdateResolution.Outcome.Resolving
                // This suspends inside the try while is_syncing stays true. The finally runs only
                // after resolve returns.
                val outcome = UpdateResolution.resolve(app_context)
                if (outcome is UpdateResolution.Outcome.Error) {
                    // Auto-update unavailable: show an error and release the block.
                    blocked_state.value = false
                    update_block_state.value = null
                    last_error_state.value = I18n.t(
                        "update_check_failed",
                        mapOf("message" to (e.message ?: "")),
                    )
                } else {
                    update_block_state.value = outcome
                }
            } else {
                // Non-409 HTTP errors only record the error; they do not block.
                last_error_state.value = e.toString()
                report_sync_failed(e, startedAt)
            }
        } catch (e: Exception) {
            // Any non-HTTP error, including the migration abort, lands here.
            val is_fk = e.toString().contains("FOREIGN KEY constraint failed")
            // An FK failure is recognised only by this substring in the exception text. Any other
            // wording falls through to the ordinary error path.
            if (is_fk && !self_heal_attempted) {
                // A foreign key failure gets one full resync to heal local state.
                self_heal_attempted = true
                syncing.set(false)
                is_syncing_state.value = false
                // Both flags are cleared before recursing, or the guard at the top would return at
                // once. self_heal_attempted is never reset, so this healing resync happens at most
                // once per engine instance.
                sync(sector_names, full_resync = true)
                return@withContext
            }
            last_error_state.value = e.toString()
            Log.w("Sync", "failed: $e")
            report_sync_failed(e, startedAt)
        } finally {
            syncing.set(false)
            is_syncing_state.value = false
        }
    }

    /** Classify a sync failure and ship it as a `sync_failed` event. */
    private fun report_sync_failed(error: Exception, startedAt: Instant) {
        val httpError = error as? SyncHttpError
        // For example, "HTTP 500: boom"; other errors use toString().
        val message = if (httpError != null) "HTTP ${httpError.status}: ${httpError.message}" else error.toString()
        val kind = SyncFailureClassify.classify(httpError?.status, message)
        Telemetry.track(
            "sync_failed",
            level = SyncFailureClassify.level(kind),
            context = mapOf(
                "engine" to "user",
                "kind" to kind.wire,
                "error" to message.take(400),
                "duration_ms" to (Instant.now().toEpochMilli() - startedAt.toEpochMilli()),
            ),
        )
    }

    private suspend fun sync_sector(sector: Pair<String, List<String>>, full_resync: Boolean, migration_retry: Boolean = false) {
        val db = get_db() ?: return
        val (sector_name, tables) = sector

        // Local state pushed for this sector.
        data class Collected(
            val dirty_rows: Map<String, List<Map<String, Any?>>>,
            val deletes: List<Map<String, String>>,
            val watermark: Long?,
            val latest_migration: String,
        )

        val collected = DbQueue.run {
            // Collect dirty rows
            val dirty_rows = mutableMapOf<String, List<Map<String, Any?>>>()
            for (table in tables) {
                val rows = db.query("SELECT * FROM \"$table\" WHERE dirty = 1")
                for (row in rows) {
                    JsonColumns.parse_row(table, row as MutableMap<String, Any?>)
                }
                // Only tables with dirty rows appear in the map. An empty push sends an empty
                // object.
                if (rows.isNotEmpty()) dirty_rows[table] = rows
            }

            val deletes_rows = db.query("SELECT table_name, id FROM deletes").map {
                // A missing or non-string field becomes "", so the delete echoed to the server is
                // never null.
                mapOf("table_name" to (it["table_name"] as? String ?: ""), "id" to (it["id"] as? String ?: ""))
            }

            val synced_up_to: Long? = if (full_resync) null else {
                // The cursor is stored as text per sector, e.g. key "synced_seq:texts" with value
                // "1234". A non-numeric value reads as null and triggers a full pull.
                db.query("SELECT value FROM db_metadata WHERE key = ?", listOf("synced_seq:$sector_name"))
                    .firstOrNull()?.get("value")?.let { (it as? String)?.toLongOrNull() }
            }

            Collected(
                dirty_rows,
                deletes_rows,
                synced_up_to,
                MigrationsOverSync.effective_latest_migration(app_context, db),
            )
        }

        // Device info is sent once per engine, with the first sector synced.
        val body = mutableMapOf<String, Any?>(
            "sector" to sector_name,
            "synced_up_to" to collected.watermark,
            "dirty_rows" to collected.dirty_rows,
            "deletes" to collected.deletes,
            "latest_migration" to collected.latest_migration,
            "accepts_migrations" to true,
        )
        if (!device_payload_sent) {
            // This is set before the request is made, so a failed post still counts as sent and
            // the device info is not retried.
            device_payload_sent = true
            body["device"] = DeviceInfo.sync_payload(app_context)
        }

        // For example, 3 texts rows plus 2 chat_messages rows make 5.
        val total_dirty = collected.dirty_rows.values.sumOf { it.size }
        Log.d("Sync", "→ $sector_name: cursor=${collected.watermark} dirty=$total_dirty deletes=${collected.deletes.size}")
        val response = post_sync(body)
        Log.d("Sync", "← $sector_name: response received")

        // The server ships migrations this schema is missing inline.
        // Apply them locally, then re-run this sector.
        val pending_migrations = (response["pending_migrations"] as? List<*>)
            ?.mapNotNull { entry ->
                val map = entry as? Map<String, Any?> ?: return@mapNotNull null
                val name = map["name"] as? String ?: return@mapNotNull null
                val sql = map["sql"] as? String ?: return@mapNotNull null
                MigrationsOverSync.PendingMigration(name = name, sql = sql)
            }
            ?: emptyList()

        if (pending_migrations.isNotEmpty()) {
            val names = pending_migrations.joinToString(", ") { it.name }
            // Server still reports pending migrations after one catch-up:
            // give up instead of looping.
            if (migration_retry) {
                throw MigrationsOverSync.SyncMigrationError(
                    "Server still reports pending migration(s) after catch-up ($names) — aborting this sync run",
                )
            }
            Log.i("Sync", "schema behind — applying ${pending_migrations.size} server-delivered migration(s): $names")
            val applied = DbQueue.run {
                MigrationsOverSync.apply_pending(db, pending_migrations)
            }
            Telemetry.track(
                "sync_migrations_applied",
                context = mapOf(
                    "sector" to sector_name,
                    "applied" to applied.first.joinToString(","),
                    "skipped_statements" to applied.second,
                ),
            )
            // Dirty rows and the watermark are collected again against the migrated schema. A
            // second non-empty list throws at the check above, so there is at most one catch-up
            // per sector.
            sync_sector(sector, full_resync, migration_retry = true)
            return
        }

        // Apply response: changes + deletes
        @Suppress("UNCHECKED_CAST")
        val changes = response["changes"] as? Map<String, List<Map<String, Any?>>> ?: emptyMap()
        val server_deletes = (response["deletes"] as? List<*>)
            ?.mapNotNull { it as? Map<String, Any> }
            ?: emptyList()
        val new_seq = (response["new_synced_up_to"] as? Number)?.toLong()
        // Rows the server refused to accept.
        val rejected_rows = (response["rejected_rows"] as? List<*>)
            ?.mapNotNull { it as? Map<String, Any?> }
            ?: emptyList()
        if (rejected_rows.isNotEmpty()) {
            Log.w("Sync", "server refused ${rejected_rows.size} pushed row(s) in $sector_name")
            Telemetry.error(
                "sync_rejected_rows",
                context = mapOf("sector" to sector_name, "count" to rejected_rows.size),
            )
            rejected_writes_count_state.value += rejected_rows.size
        }

        // The change count sums rows across all tables in the reply.
        Log.d("Sync", "apply $sector_name: changes=${changes.values.sumOf { it.size }} server_deletes=${server_deletes.size} new_seq=$new_seq")
        DbQueue.run {
        // Defer FK checks to COMMIT so child rows may be upserted before their parents.
        db.exec_raw("PRAGMA defer_foreign_keys = ON")
        db.begin_transaction()
        try {
            // Pushed rows written again or deleted while the push was under way (a chat's new title, say)
            // keep that change: the server's copy doesn't overwrite or bring them back, and a written one
            // stays dirty for the next sync.
            fun key_of(table: String, row: Map<*, *>): String =
                if (table == "words") (row["word"] as? String ?: "") + ":" + (row["language"] as? String ?: "")
                else (row["id"] as? String ?: "")

            val rewritten = tables.associateWith { t ->
                (collected.dirty_rows[t] ?: emptyList()).filter { row ->
                    val now = if (t == "words") db.query("SELECT * FROM words WHERE word = ? AND language = ?", listOf(row["word"], row["language"]))
                        else db.query("SELECT * FROM \"$t\" WHERE id = ?", listOf(row["id"]))
                    now.firstOrNull()?.let { it as MutableMap<String, Any?>; JsonColumns.parse_row(t, it); it != row } ?: true
                }.map { key_of(t, it) }.toSet()
            }
            // Upsert server changes
            for (table in tables) {
                val rows = changes[table] ?: continue
                for (row in rows) {
                    if (key_of(table, row) in rewritten.getValue(table)) continue
                    val row_copy = row.toMutableMap()
                    // Applied server rows are marked clean so the next sync doesn't push them
                    // back.
                    row_copy["dirty"] = null
                    // Always write server_seq, clearing it when the server sent none.
                    if (!row_copy.containsKey("server_seq")) {
                        row_copy["server_seq"] = null
                    }
                    upsert_row(db, table, row_copy)
                }
            }

            // Server-side deletes. A locally dirty row is kept unless it was part of
            // this push; words are always deleted.
            val dirty_ids_by_table = tables.associateWith { t ->
                (collected.dirty_rows[t] ?: emptyList()).mapNotNull { it["id"] as? String }.toSet()
            }
            for (del in server_deletes) {
                val table_name = del["table_name"] as? String ?: continue
                val id = del["id"] as? String ?: continue
                // A server delete is skipped only when the table isn't words, the local row has
                // dirty = 1 right now, and its id was not in this push. Rows just upserted from
                // the server already have dirty cleared, so they are never guarded.
                val is_dirty_guarded = table_name != "words" &&
                    db.query(
                        "SELECT dirty FROM ${quote_ident(table_name)} WHERE id = ?",
                        listOf(id),
                    ).firstOrNull()?.let { it["dirty"] as? Long }?.let { it == 1L } == true &&
                    id !in (dirty_ids_by_table[table_name] ?: emptySet())
                if (is_dirty_guarded) continue
                // Words have no id column: their key is "word:language", as in the prune below.
                if (table_name == "words") db.execute("DELETE FROM words WHERE word || ':' || language = ?", listOf(id))
                else db.execute("DELETE FROM ${quote_ident(table_name)} WHERE id = ?", listOf(id))
            }

            // Clear dirty flags on every row that was pushed and not written again since.
            for (table in tables) {
                val rows = collected.dirty_rows[table] ?: continue
                for (row in rows) {
                    if (key_of(table, row) in rewritten.getValue(table)) continue
                    if (table == "words") {
                        // Words have no id column and are addressed by (word, language), matching
                        // the upsert conflict key.
                        db.execute("UPDATE words SET dirty = NULL WHERE word = ? AND language = ?",
                            listOf(row["word"], row["language"]))
                    } else {
                        db.execute("UPDATE \"$table\" SET dirty = NULL WHERE id = ?",
                            listOf(row["id"]))
                    }
                }
            }

            // After a pull without a cursor, remove clean local rows the server did
            // not return. Rows from this push are kept unless the server rejected them.
            if (collected.watermark == null) {
                // Keys are "table::id". A words row is keyed "word:language", so it matches here
                // only if the server reports that form as the id.
                val rejected_keys = rejected_rows.mapNotNull { rejected ->
                    val t = rejected["table_name"] as? String ?: return@mapNotNull null
                    val id = rejected["id"] as? String ?: return@mapNotNull null
                    "$t::$id"
                }.toSet()
                for (table in tables) {
                    val server_keys = (changes[table] ?: emptyList())
                        .map { key_of(table, it) }.toSet()
                    val dirty_keys = (collected.dirty_rows[table] ?: emptyList())
                        .map { key_of(table, it) }.toSet()
                    for (row in db.query("SELECT * FROM \"$table\"")) {
                        val key = key_of(table, row)
                        if (key in server_keys) continue
                        // Rows dirtied after collection, or not pushed, have dirty = 1 and survive
                        // the prune.
                        if ((row["dirty"] as? Long) == 1L) continue
                        if (key in dirty_keys && "$table::$key" !in rejected_keys) continue
                        if (table == "words") {
                            db.execute(
                                "DELETE FROM words WHERE word = ? AND language = ?",
                                listOf(row["word"], row["language"]),
                            )
                        } else {
                            db.execute("DELETE FROM \"$table\" WHERE id = ?", listOf(row["id"]))
                        }
                    }
                }
            }

            // Update sync cursor
            if (new_seq != null) {
                db.execute(
                    """
                    INSERT INTO db_metadata (key, value) VALUES (?, ?)
                    ON CONFLICT(key) DO UPDATE SET value = excluded.value
                    """.trimIndent(),
                    listOf("synced_seq:$sector_name", new_seq.toString()),
                )
            }

            // Clear queued deletes.
            for (del in collected.deletes) {
                db.execute("DELETE FROM deletes WHERE table_name = ? AND id = ?",
                    listOf(del["table_name"], del["id"]))
            }

            db.commit_transaction()
        } catch (e: Exception) {
            // Rollback undoes the upserts, deletes and cursor change together before the error
            // reaches sync().
            db.rollback_transaction()
            throw e
        }
        }

        Log.d("Sync", "done $sector_name")

        // Notify listeners about every table the server changed or deleted from.
        val applied_tables = mutableSetOf<String>()
        for (table in tables) {
            val rows = changes[table]
            if (!rows.isNullOrEmpty()) applied_tables.add(table)
        }
        // Server deletes for any table name are reported, including ones the guard skipped.
        for (del in server_deletes) {
            (del["table_name"] as? String)?.let { applied_tables.add(it) }
        }
        if (applied_tables.isNotEmpty()) {
            // Listeners hear about changes only after commit. Tables touched only by the prune are
            // not included.
            UserDb.notify_tables_changed(applied_tables)
        }
    }

    private fun post_sync(body: Map<String, Any?>): Map<String, Any?> {
        val url = "${RegionConfig.current.api_base}/api/sync"
        val json_body = Json.from_plain(body) as JSONObject

        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .post(json_body.toString().toRequestBody("application/json".toMediaType()))
            .apply { get_token()?.let { header("Authorization", "Bearer $it") } }
            .build()

        http.newCall(request).execute().use { response ->
            val status = response.code
            val text = response.body?.string() ?: ""
            Log.d("Sync", "http $status, ${text.length} chars")
            // For non-2xx replies, the server's JSON "message" is used when present. Otherwise the
            // text is "HTTP 503", for example.
            if (status !in 200..299) {
                val server_message = try {
                    (Json.to_plain(JSONObject(text)) as? Map<String, Any?>)?.get("message") as? String
                } catch (_: Exception) { null }
                throw SyncHttpError(status, server_message ?: "HTTP $status")
            }
            // A 2xx with a non-object body is a real anomaly — fail loudly rather than
            // pretend an empty map succeeded.
            val parsed = try {
                Json.to_plain(JSONObject(text))
            } catch (e: Exception) {
                throw SyncHttpError(status, "sync response not an object: ${e.message}")
            }
            // A JSON array or any other non-object reply throws instead of being treated as empty.
            return parsed as? Map<String, Any?>
                ?: throw SyncHttpError(status, "sync response not an object")
        }
    }

    companion object {
        // Sync sectors and the tables each one covers.
        val sectors: List<Pair<String, List<String>>> = listOf(
            "words"      to listOf("words"),
            "texts"      to listOf("texts", "text_books", "text_chapters"),
            "chats"      to listOf("chats", "chat_messages"),
            "videos"     to listOf("videos", "video_playlists", "video_playlist_items"),
            "notes"      to listOf("wiki_notes"),
            "day_videos" to listOf("day_videos"),
        )

        fun upsert_row(db: Database, table: String, row: Map<String, Any?>) {
            val row_mut = row.toMutableMap()
            JsonColumns.stringify_row(table, row_mut)

            val columns = row_mut.keys.toList()
            // These columns must carry a unique constraint, or ON CONFLICT fails. Key columns are
            // left out of the UPDATE SET list.
            val conflict_cols = if (table == "words") "word, language" else "id"
            val update_cols = columns
                .filterNot { it in listOf("id", "word", "language") }
                .joinToString(", ") { "${quote_ident(it)} = excluded.${quote_ident(it)}" }

            val sql = """
                INSERT INTO ${quote_ident(table)} (${columns.joinToString(", ") { quote_ident(it) }})
                VALUES (${columns.joinToString(", ") { "?" }})
                ON CONFLICT($conflict_cols) DO UPDATE SET $update_cols
            """.trimIndent()

            db.execute(sql, columns.map { row_mut[it] })
        }

        /**
         * Embedded quotes are doubled, e.g. a"b becomes "a""b".
         */
        private fun quote_ident(name: String): String =
            "\"" + name.replace("\"", "\"\"") + "\""
    }
}
