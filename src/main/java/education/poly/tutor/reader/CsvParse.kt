/*
 * Turns CSV text into typed rows and derives per-chapter data from them. parse_csv_table is a
 * character-by-character state machine that tracks whether it is inside quotes. parse_csv_rows
 * uses that table and looks up each value by its header name. The remaining functions filter the
 * rows, supply fallback timings and count lines per chapter.
 */
package education.poly.tutor.reader

/** Parse a whole CSV document into rows of cells (handles quoted fields). */
fun parse_csv_table(raw_text: String): List<List<String>> {
    // A lone carriage return outside quotes is skipped, but inside quotes it is kept.
    val s = raw_text.replace("\r\n", "\n")
    val rows = mutableListOf<List<String>>(); var row = mutableListOf<String>(); var cell = StringBuilder(); var in_quotes = false
    fun end_cell() { row.add(cell.toString()); cell = StringBuilder() }
    // A blank line gives a row with one empty cell, and that row is dropped, so "a,b\n\nc" yields
    // [[a,b],[c]].
    fun end_row() { end_cell(); if (!(row.size == 1 && row[0].isEmpty())) rows.add(row); row = mutableListOf() }
    var i = 0
    while (i < s.length) {
        val ch = s[i]
        if (in_quotes) {
            when {
                // A doubled quote becomes one literal quote, and continue skips the single-step
                // increment.
                ch == '"' && i + 1 < s.length && s[i + 1] == '"' -> { cell.append('"'); i += 2; continue }
                ch == '"' -> in_quotes = false
                else -> cell.append(ch)
            }
        } else when (ch) {
            '"' -> if (cell.isEmpty()) in_quotes = true else cell.append(ch)
            ',' -> end_cell()
            '\r' -> {}
            '\n' -> end_row()
            else -> cell.append(ch)
        }
        i += 1
    }
    // Flushes a last line that has no trailing newline.
    if (cell.isNotEmpty() || row.isNotEmpty()) end_row()
    return rows
}

fun parse_csv_rows(csv_text: String): List<ParsedCsvRow> {
    val table = parse_csv_table(csv_text)
    val header = table.firstOrNull() ?: return emptyList()
    // If a header name repeats, the last column with that name wins.
    val col = header.withIndex().associate { (i, h) -> h to i }
    fun val_of(row: List<String>, name: String): String = col[name]?.let { if (it < row.size) row[it] else null } ?: ""
    // Rows whose book, chapter or line_number is not an integer are skipped.
    return table.drop(1).mapNotNull { row ->
        ParsedCsvRow(
            book = val_of(row, "book").toIntOrNull() ?: return@mapNotNull null,
            chapter = val_of(row, "chapter").toIntOrNull() ?: return@mapNotNull null,
            line_number = val_of(row, "line_number").toIntOrNull() ?: return@mapNotNull null,
            words = val_of(row, "words"), ms_timestamps = val_of(row, "ms_timestamps"),
            end_paragraph = val_of(row, "end_paragraph").let { it == "true" || it == "1" })
    }
}

fun chapter_rows(rows: List<ParsedCsvRow>, book_index: Int, chapter: Int) = rows.filter { it.book == book_index && it.chapter == chapter }

fun reader_timings(words: String, ms_timestamps: String): String {
    if (ms_timestamps.isNotEmpty()) return ms_timestamps
    // Gives one separator per gap between words and at least one, so "a|b|c" becomes "||" and "a"
    // becomes "|".
    return "|".repeat(maxOf(words.split("|").size - 1, 1))
}

fun chapter_line_counts(rows: List<ParsedCsvRow>): Map<String, Int> {
    val counts = mutableMapOf<String, Int>()
    for (r in rows) { val key = "${r.book}.${r.chapter}"; counts[key] = maxOf(counts[key] ?: 0, r.line_number) }
    return counts
}
