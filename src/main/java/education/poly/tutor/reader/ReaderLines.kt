package education.poly.tutor.reader

import android.util.Log
import education.poly.tutor.I18n

/// The loaded reading page: the learning version's lines for one chapter
/// plus the mother line aligned to each. A line is its text, its mother
/// translation, and its resolved word timings.
class ReaderLines {
    data class Line(val line_number: Int, val dict: Map<String, Any>, val end_paragraph: Boolean)

    var lines: List<Line> = emptyList()
    var line_count = 0
    var learning_key = "zh-CN"
    var mother_key: String? = null
    var learning_metadata: CsvVersionMetadata? = null
    var mother_metadata: CsvVersionMetadata? = null
    var error_message: String? = null

    /// Resolve both slots from the set. The learning version falls back to
    /// the set's canonical one; the mother slot is best-effort, so a set
    /// without a usable mother version reads without a mother line.
    suspend fun load(
        set: TextsStore.CsvSet,
        book_index: Int,
        chapter: Int,
        learning: String,
        mother: String?,
    ) {
        error_message = null
        // Only the first two characters of the requested code are matched, so a regional code
        // still finds its language; with no match the set's canonical version is used.
        val learning_row = set.version(learning.take(2)) ?: set.canonical
        if (learning_row == null) {
            error_message = "No readable version in this set"
            return
        }
        learning_key = learning_row.locale
        learning_metadata = learning_row.metadata
        // The mother slot never reuses the learning version; a null mother takes the first other
        // version.
        val mother_row = set.versions.firstOrNull {
            it.id != learning_row.id &&
                (mother == null || it.locale.startsWith(mother.take(2)))
        }
        mother_key = mother_row?.locale
        mother_metadata = mother_row?.metadata

        try {
            val learning_rows = chapter_rows(
                CsvFiles.rows(learning_row.metadata), book_index, chapter,
            )
            val mother_words = mother_row?.let {
                // A mother file that fails to read is dropped here so the page still loads; only
                // learning-side failures reach the catch below.
                runCatching { CsvFiles.rows(it.metadata) }.getOrNull()
            }?.let { chapter_rows(it, book_index, chapter) }
                ?.associate { it.line_number to it.words.replace("|", "") }
                .orEmpty()

            lines = learning_rows.map { row ->
                val dict = mutableMapOf<String, Any>(
                    learning_row.locale to row.words,
                    "${learning_row.locale}_w" to reader_timings(row.words, row.ms_timestamps),
                )
                mother_words[row.line_number]?.let { mother_row?.locale?.let { key -> dict[key] = it } }
                if (row.end_paragraph) dict["p"] = true
                Line(row.line_number, dict, row.end_paragraph)
            }
            // Highest line number, not row count: rows 1, 2 and 5 give 5.
            line_count = learning_rows.maxOfOrNull { it.line_number } ?: 0
            if (lines.isEmpty()) error_message = I18n.t("chapter_empty")
        } catch (e: Exception) {
            error_message = I18n.t("chapter_load_failed")
            Log.w("Reader", "load failed: $e")
        }
    }
}
