/*
 * Moves word records between CSV text and the words table. parse_csv_words turns a CSV table with
 * a header row into ImportedWord values, and import_words upserts them one by one.
 * export_words_csv writes the same six columns, under the header names that parse_csv_words looks
 * up, so its output can be parsed and imported back.
 */
package education.poly.tutor.words

import education.poly.tutor.db.Database
import education.poly.tutor.reader.parse_csv_table

fun parse_csv_words(csv_text: String): List<ImportedWord> {
    val table = parse_csv_table(csv_text)
    val header = table.firstOrNull() ?: return emptyList()
    // Maps each header name to its column index, so column order in the file does not matter. If a
    // name repeats, associate keeps the last index.
    val col = header.withIndex().associate { (i, n) -> n to i }
    // A missing column or a short row yields an empty string, and the check below treats that as
    // an absent field.
    fun value(r: List<String>, name: String): String =
        col[name]?.takeIf { it < r.size }?.let { r[it] } ?: ""
    return table.drop(1).mapNotNull { r ->
        val word = value(r, "word")
        val language = value(r, "language")
        val status = value(r, "status")
        val views = value(r, "views")
        val createdAt = value(r, "created_at")
        val updatedAt = value(r, "updated_at")
        // Drops rows with any empty field or non-integer status or views. For example, views "3x"
        // makes toIntOrNull null, and return@mapNotNull skips the row.
        if (word.isEmpty() || language.isEmpty() || status.isEmpty() ||
            views.isEmpty() || createdAt.isEmpty() || updatedAt.isEmpty()) null
        else ImportedWord(
            word = word,
            language = language,
            status = status.toIntOrNull() ?: return@mapNotNull null,
            views = views.toIntOrNull() ?: return@mapNotNull null,
            created_at = createdAt,
            updated_at = updatedAt,
        )
    }
}

/// Upsert csv rows into `db`: insert if new, else overwrite only when
/// the incoming row is strictly newer, so repeated imports are no-ops.
fun import_words(db: Database, words: List<ImportedWord>) {
    // ON CONFLICT(word, language) relies on a unique key over that pair. Every row written is
    // flagged dirty = 1, while an update skipped by the WHERE leaves dirty as it was.
    val sql = "INSERT INTO words (word, language, status, views, " +
        "created_at, updated_at, dirty)\n" +
        "VALUES (?, ?, ?, ?, ?, ?, 1)\n" +
        "ON CONFLICT(word, language) DO UPDATE SET\n" +
        "  status = excluded.status, views = excluded.views,\n" +
        "  created_at = excluded.created_at, " +
        "updated_at = excluded.updated_at, dirty = 1\n" +
        "WHERE excluded.updated_at > words.updated_at"
    for (w in words) {
        // Parameters are bound in placeholder order, and dirty is fixed in the SQL, not bound.
        db.execute(
            sql,
            listOf(w.word, w.language, w.status, w.views,
                w.created_at, w.updated_at),
        )
    }
}

/// Dump all words as csv: escaped word + the same 6 columns import
/// reads back.
fun export_words_csv(db: Database): String {
    val rows = db.query(
        "SELECT word, language, status, views, created_at, updated_at " +
            "FROM words ORDER BY language, word",
    )
    val lines = mutableListOf("word,language,status,views,created_at,updated_at")
    for (r in rows) {
        // Only the word is quoted, with inner quotes doubled, so he"s becomes "he""s". The other
        // columns are written unquoted.
        val w = (r["word"] as? String ?: "").replace("\"", "\"\"")
        // Integer columns are read as Long and fall back to 0 for any other type, while text
        // columns fall back to empty.
        lines.add(
            "\"" + w + "\"," +
                (r["language"] as? String ?: "") + "," +
                (r["status"] as? Long ?: 0L).toString() + "," +
                (r["views"] as? Long ?: 0L).toString() + "," +
                (r["created_at"] as? String ?: "") + "," +
                (r["updated_at"] as? String ?: ""),
        )
    }
    // Every line, including the last, ends with a newline. With no rows, the result is only the
    // header line.
    return lines.joinToString("\n") + "\n"
}
