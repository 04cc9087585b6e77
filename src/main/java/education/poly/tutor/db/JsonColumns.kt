package education.poly.tutor.db

import org.json.JSONTokener

object JsonColumns {
    // Map of table -> list of JSON-valued columns.
    val by_table: Map<String, List<String>> = mapOf(
        "chats" to listOf("context"),
        "chat_messages" to listOf("lines", "sources"),
        "texts" to listOf("title", "description", "csv_metadata"),
        "text_books" to listOf("title", "description"),
        "text_chapters" to listOf("title", "description", "lines", "audio"),
        "video_datas" to listOf("title", "description", "chapters", "lines", "summaries"),
        "video_channels" to emptyList(),
        "wiki_notes" to listOf("title", "content", "assistant_opening"),
        "day_videos" to listOf("caption", "title", "transcript"),
        "words" to emptyList(),
        "videos" to emptyList(),
        "video_playlists" to emptyList(),
        "video_playlist_items" to emptyList(),
        "db_metadata" to emptyList(),
        "deletes" to emptyList(),
        "migrations" to emptyList()
    )

    // Parse the JSON-valued columns of a row (json text -> native value).
    fun parse_row(table: String, row: MutableMap<String, Any?>) {
        // Tables missing from the map are left unchanged, as are tables mapped to an empty list.
        val columns = by_table[table] ?: return
        for (column in columns) {
            // Only string values are parsed; null, numbers and already-native values are left as
            // they are.
            val value = row[column] as? String ?: continue
            // Empty text is not valid JSON, so it stays as the empty string.
            if (value.isEmpty()) continue
            // The continue in the catch skips this assignment, keeping the raw text.
            row[column] = try {
                Json.to_plain(JSONTokener(value).nextValue())
            } catch (_: Exception) {
                // Leave the raw string if it isn't valid JSON.
                continue
            }
        }
    }

    // Stringify the JSON-valued columns of a row (native value -> json text).
    fun stringify_row(table: String, row: MutableMap<String, Any?>) {
        val columns = by_table[table] ?: return
        for (column in columns) {
            // Null or missing columns stay as they are instead of becoming the text "null".
            val value = row[column] ?: continue
            row[column] = Json.stringify(value)
        }
    }
}
