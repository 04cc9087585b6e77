package education.poly.tutor.chat

import education.poly.tutor.db.Database
import education.poly.tutor.db.DbQueue
import education.poly.tutor.db.Json
import education.poly.tutor.db.UserDb
import education.poly.tutor.db.iso_now
import org.json.JSONTokener
import java.util.UUID

// Local SQLite store for chats and their messages. Every write runs on DbQueue,
// marks the touched rows dirty and notifies UserDb of the changed tables.
class ChatStore(private val get_db: () -> Database?) {
  companion object {
    // Preferred learning-language key prefix; locale_text() tries it first and
    // falls back to "zh" when unset.
    var preferred_learning_prefix: String? = null

    // Parses a `lines`/`context` JSON string into a plain list of line maps,
    // or an empty list when it is empty, not a list or fails to parse.
    fun parse_lines(json: String?): List<Map<String, Any>> {
      // Null and "" return early without touching the tokenizer.
      if (json.isNullOrEmpty()) return emptyList()
      return try {
        @Suppress("UNCHECKED_CAST")
        val list = Json.to_plain(JSONTokener(json).nextValue()) as? List<Any> ?: return emptyList()
        list.filterIsInstance<Map<String, Any>>()
      } catch (_: Exception) {
        emptyList()
      }
    }

    private fun parse_context(json: String?): List<Map<String, Any>> = parse_lines(json)

    private fun first_line_text(json: String?): String? =
      parse_lines(json).firstOrNull()?.let { locale_text(it) }

    // The static task a chat was started from, derived from its interaction.
    // New chats use one canonical "task" interaction with a `slug` key; legacy
    // rows used the seed-task type itself as the interaction `type`.
    private fun task_slug(json: String?): String? {
      for (item in parse_context(json)) {
        // Items without a string `type` are skipped. The first item that yields a slug wins, so
        // the order of the context list decides.
        val type = item["type"] as? String ?: continue
        if (type == "task") {
          val slug = item["slug"] as? String
          // A "task" item with an empty slug does not end the search. The legacy check and later
          // items are still tried.
          if (!slug.isNullOrEmpty()) return slug
        }
        if (type in StarterTask.legacy_task_types) return type
      }
      return null
    }

    // Local file path of the first attached image, if any.
    private fun first_image_path(json: String?): String? =
      json?.let { ChatImageStore.image_paths(parse_lines(it)).firstOrNull() }

    // Every line's text joined with spaces, or null when no line has text.
    private fun all_lines_text(json: String?): String? {
      val parts = parse_lines(json).mapNotNull { locale_text(it) }
      // Lines without text are dropped before joining, so ["a", "b"] gives "a b" with no doubled
      // spaces.
      return if (parts.isEmpty()) null else parts.joinToString(" ")
    }

    // Every line's text joined with spaces.
    fun lines_joined_text(lines: List<Map<String, Any?>>): String =
      lines.mapNotNull { locale_text(it) }.joinToString(" ")

    // The text of one line: prefer a key with the preferred learning prefix,
    // then any "zh" key, then any other key. The structure keys `a`, `c`, `i`,
    // `p` and `_w` keys are skipped in the last pass; `_w` keys in every pass.
    fun locale_text(line: Map<String, Any?>): String? {
      val structural = setOf("a", "c", "i", "p")
      // Read on every call, so changing the companion field affects all later lookups.
      val learning_prefix = preferred_learning_prefix ?: "zh"
      for ((key, value) in line) {
        // Prefix match, so with prefix "en" a key like "en_us" also counts. Keys ending in `_w`
        // are never returned. For {"zh": "A", "en": "B"} with prefix "en", this returns "B".
        if (key.startsWith(learning_prefix) && !key.endsWith("_w") && value is String) {
          return value
        }
      }
      for ((key, value) in line) {
        if (key.startsWith("zh") && !key.endsWith("_w") && value is String) {
          return value
        }
      }
      for ((key, value) in line) {
        // Only this last pass skips the structural keys, so `a`, `c` and `i` strings are never
        // mistaken for text. `p` holds a Boolean, which `value is String` already rules out.
        if (key !in structural && !key.endsWith("_w") && value is String) {
          return value
        }
      }

      return null
    }

    // Builds a locale-keyed line map, with an optional translation stored under
    // the mother-tongue key when it differs from the learning key.
    fun message_line(
      text: String,
      learning: String,
      translation: String? = null,
      mother: String? = null,
      is_paragraph_end: Boolean = false
    ): Map<String, Any?> {
      val line = mutableMapOf<String, Any>(learning to text)
      if (is_paragraph_end) line["p"] = true
      val tr = translation?.trim()
      // The translation is stored only under a different key. When mother equals learning, it
      // would overwrite the text itself.
      if (!tr.isNullOrEmpty() && mother != null && mother != learning) line[mother] = tr
      return line
    }
  }

  data class RecentChat(
    val id: String,
    val title: String?,
    val language: String,
    val updated_at: String,
    val snippet: String?,
    val image_path: String? = null,
    val task_slug: String? = null,
    val created_at: String = "",
  )

  // Creates a chat row. `context` is stored as JSON only when non-empty and a
  // blank title is stored as NULL. Returns the new id, or null on failure.
  suspend fun create_chat(
    language: String,
    title: String? = null,
    context: List<Map<String, Any?>>? = null
  ): String? {
    val db = get_db() ?: return null
    val id = UUID.randomUUID().toString().lowercase()
    val now = iso_now()
    /**
     * An empty context is stored as NULL. chat_context returns an empty list for both.
     */
    val contextJson = if (!context.isNullOrEmpty()) Json.stringify(context) else null
    val titleOrNull = title?.trim()?.takeIf { it.isNotEmpty() }
    return try {
      DbQueue.run {
        db.execute(
          "INSERT INTO chats (id, title, language, context, model, created_at, updated_at, dirty)\n" + "VALUES (?, ?, ?, ?, NULL, ?, ?, 1)",
          listOf(id, titleOrNull, language, contextJson, now, now),
        )
      }
      // Listeners are notified only after the insert succeeds. On failure the error is logged and
      // null returned.
      UserDb.notify_tables_changed(setOf("chats"))
      id
    } catch (e: Exception) {
      android.util.Log.e("ChatStore", "create_chat failed: $e")
      null
    }
  }

  // The chat's stored `context` list, or an empty list if there is none.
  suspend fun chat_context(chatId: String): List<Map<String, Any>> {
    val db = get_db() ?: return emptyList()
    // A failed query returns an empty list, the same as a chat with no context.
    val rows = try {
      DbQueue.run { db.query("SELECT context FROM chats WHERE id = ?", listOf(chatId)) }
    } catch (_: Exception) {
      return emptyList()
    }
    val json = rows.firstOrNull()?.get("context") as? String ?: return emptyList()
    return parse_context(json)
  }

  suspend fun chats_for_task_visibility(): List<StarterTask.ChatRef> {
    val db = get_db() ?: return emptyList()
    val rows = try {
      DbQueue.run { db.query("SELECT created_at, context FROM chats", emptyList()) }
    } catch (_: Exception) {
      return emptyList()
    }
    return rows.map {
      StarterTask.ChatRef(
        it["created_at"] as? String ?: "",
        (it["context"] as? String)?.let { json -> parse_context(json) } ?: emptyList(),
      )
    }
  }

  // Inserts one chat_messages row and bumps the parent chat's updated_at.
  suspend fun append_message(
    chat_id: String,
    role: String,
    lines: List<Map<String, Any?>>,
    id: String? = null
  ) {
    val db = get_db() ?: return
    // Empty `lines` writes nothing, and the chat's updated_at is not bumped either.
    if (lines.isEmpty()) return
    val msg_id = id ?: UUID.randomUUID().toString().lowercase()
    val now = iso_now()
    val linesJson = Json.stringify(lines)
    try {
      DbQueue.run {
        db.execute(
          "INSERT INTO chat_messages (id, chat_id, role, lines, sources, created_at, updated_at, dirty)\n" + "VALUES (?, ?, ?, ?, NULL, ?, ?, 1)",
          listOf(msg_id, chat_id, role, linesJson, now, now),
        )
        // Both rows get the same `now`, so the chat's updated_at equals the new message's
        // timestamps.
        db.execute("UPDATE chats SET updated_at = ?, dirty = 1 WHERE id = ?", listOf(now, chat_id))
      }
      UserDb.notify_tables_changed(setOf("chats", "chat_messages"))
    } catch (e: Exception) {
      android.util.Log.e("ChatStore", "append_message failed: $e")
    }
  }

  // Overwrites a message's full `lines` array and bumps its chat's updated_at.
  suspend fun update_message_lines(id: String, lines: List<Map<String, Any?>>) {
    val db = get_db() ?: return
    if (lines.isEmpty()) return
    val linesJson = Json.stringify(lines)
    val now = iso_now()
    try {
      DbQueue.run {
        db.execute(
          "UPDATE chat_messages SET lines = ?, updated_at = ?, dirty = 1 WHERE id = ?",
          listOf(linesJson, now, id),
        )
        // The chat is found through the message. For an unknown message id, neither update changes
        // a row.
        db.execute(
          "UPDATE chats SET updated_at = ?, dirty = 1 WHERE id = (SELECT chat_id FROM chat_messages WHERE id = ?)",
          listOf(now, id),
        )
      }
      UserDb.notify_tables_changed(setOf("chats", "chat_messages"))
    } catch (e: Exception) {
      android.util.Log.e("ChatStore", "update_message_lines failed: $e")
    }
  }

  // Delete one message by recording a tombstone in `deletes`.
  suspend fun delete_message(id: String) {
    val db = get_db() ?: return
    try {
      DbQueue.run {
        // OR REPLACE lets a repeated delete of the same id go through instead of failing on a
        // conflicting row.
        db.execute("INSERT OR REPLACE INTO deletes (table_name, id) VALUES ('chat_messages', ?)", listOf(id))
      }
      UserDb.notify_tables_changed(setOf("chat_messages"))
    } catch (e: Exception) {
      android.util.Log.e("ChatStore", "delete_message failed: $e")
    }
  }

  // Delete the whole chat by recording a tombstone in `deletes`.
  suspend fun delete_chat(id: String) {
    val db = get_db() ?: return
    try {
      DbQueue.run {
        db.execute("INSERT OR REPLACE INTO deletes (table_name, id) VALUES ('chats', ?)", listOf(id))
      }
      // Only a chats tombstone is written, but chat_messages listeners are notified as well.
      UserDb.notify_tables_changed(setOf("chats", "chat_messages"))
    } catch (e: Exception) {
      android.util.Log.e("ChatStore", "delete_chat failed: $e")
    }
  }

  // Most recently updated chats first. `snippet` is the text of the first user
  // message, `image_path` the first image attached in any message and
  // `task_slug` the task derived from the chat's context.
  suspend fun recent_chats(limit: Int = 10): List<RecentChat> {
    val db = get_db() ?: return emptyList()
    return try {
      DbQueue.run {
        // The image subquery matches the serialized JSON text, so it finds only lines written with
        // `"i":` and no space before the value. Each row then parses only that first matching
        // message.
        db.query(
          """
          SELECT c.id, c.title, c.language, c.updated_at, c.created_at, c.context,
            (SELECT m.lines FROM chat_messages m WHERE m.chat_id = c.id AND m.role = 'user'
             ORDER BY m.created_at ASC LIMIT 1) AS first_lines,
            (SELECT m.lines FROM chat_messages m WHERE m.chat_id = c.id AND m.lines LIKE '%"i":%'
             ORDER BY m.created_at ASC LIMIT 1) AS image_lines
          FROM chats c
          ORDER BY c.updated_at DESC
          LIMIT ?
          """.trimIndent(), listOf(limit)
        ).map { row ->
          RecentChat(
            id = row["id"] as? String ?: "",
            title = row["title"] as? String,
            language = row["language"] as? String ?: "",
            updated_at = row["updated_at"] as? String ?: "",
            snippet = first_line_text(row["first_lines"] as? String),
            image_path = first_image_path(row["image_lines"] as? String),
            task_slug = task_slug(row["context"] as? String),
            created_at = row["created_at"] as? String ?: "",
          )
        }
      }
    } catch (e: Exception) {
      android.util.Log.e("ChatStore", "recent_chats failed: $e")
      emptyList()
    }
  }

  /**
   * Chats beyond the 10,000 most recently updated are not returned.
   */
  suspend fun all_chats(): List<RecentChat> = recent_chats(limit = 10_000)

  // One persisted message. `lines` is the parsed locale-keyed list; `text` is
  // every line's text joined, or "" when there is none.
  data class RawMessage(
    val id: String,
    val role: String,
    val lines: List<Map<String, Any>>,
    val text: String,
  )

  // All of a chat's messages, oldest first. Rows without a string id or role
  // are skipped.
  suspend fun raw_messages(chat_id: String): List<RawMessage> {
    val db = get_db() ?: return emptyList()
    return try {
      DbQueue.run {
        db.query(
          "SELECT id, role, lines FROM chat_messages WHERE chat_id = ? ORDER BY created_at ASC",
          listOf(chat_id)
        ).mapNotNull { row ->
          val id = row["id"] as? String ?: return@mapNotNull null
          val role = row["role"] as? String ?: return@mapNotNull null
          val lines_json = row["lines"] as? String
          // A NULL `lines` column gives an empty list and "" text rather than skipping the row.
          RawMessage(
            id = id, role = role,
            lines = parse_lines(lines_json),
            text = all_lines_text(lines_json) ?: "",
          )
        }
      }
    } catch (e: Exception) {
      android.util.Log.e("ChatStore", "raw_messages failed: $e")
      emptyList()
    }
  }

  // The chat's title, or null if none is set.
  suspend fun chat_title(chat_id: String): String? {
    val db = get_db() ?: return null
    val rows = try {
      DbQueue.run { db.query("SELECT title FROM chats WHERE id = ?", listOf(chat_id)) }
    } catch (_: Exception) {
      return null
    }
    return rows.firstOrNull()?.get("title") as? String
  }

  // Sets a chat's title and marks it dirty.
  suspend fun set_title(chat_id: String, title: String) {
    val db = get_db() ?: return
    try {
      DbQueue.run {
        db.execute(
          "UPDATE chats SET title = ?, updated_at = ?, dirty = 1 WHERE id = ?",
          listOf(title, iso_now(), chat_id),
        )
      }
      UserDb.notify_tables_changed(setOf("chats"))
    } catch (e: Exception) {
      android.util.Log.e("ChatStore", "set_title failed: $e")
    }
  }

  // All message texts of a chat, oldest first, as (role, text) pairs. Messages
  // without a role or without any text are skipped.
  suspend fun messages(chat_id: String): List<Pair<String, String>> {
    val db = get_db() ?: return emptyList()
    return try {
      DbQueue.run {
        db.query(
          "SELECT role, lines FROM chat_messages WHERE chat_id = ? ORDER BY created_at ASC",
          listOf(chat_id)
        ).mapNotNull { row ->
          val role = row["role"] as? String ?: return@mapNotNull null
          // Unlike raw_messages, messages whose lines have no text are left out entirely.
          val text = all_lines_text(row["lines"] as? String) ?: return@mapNotNull null
          role to text
        }
      }
    } catch (e: Exception) {
      android.util.Log.e("ChatStore", "messages failed: $e")
      emptyList()
    }
  }
}
