/*
 * Turns one line map into a PreparedLine. The map holds a text per locale, optional "_w"
 * word-timing strings, and the meta keys p, a, c and i. Each locale's text is either parsed with
 * its timing string by parse_words or cut by the caller's segment function, and default_segment is
 * one such function for zh, en and other locales. The earliest word start and latest word end
 * across locales become the line's span. The largest parsed end is returned as the cursor for the
 * next line.
 */
package education.poly.tutor.textlayout

/**
 * These keys are never treated as locales; they are read after the loop as paragraph flag, audio,
 * citations and images.
 */
private val meta_keys = setOf("p", "a", "c", "i")

/**
 * For zh, each jieba piece is kept whole if Chinese, else split on whitespace. For en,
 * split_english tokens are kept, but Chinese tokens are re-cut by jieba and trimmed. Any other
 * locale gives the whole text as one word, or nothing if it is empty.
 */
fun default_segment(text: String, locale: String, jieba_cut: (String) -> List<String>): List<UnpackedWord> {
    if (locale.startsWith("zh")) {
        val words = mutableListOf<UnpackedWord>()
        for (seg in jieba_cut(text)) {
            if (is_chinese(seg)) {
                words.add(UnpackedWord(seg))
            } else {
                seg.split(Regex("\\s+")).forEach { if (it.isNotEmpty()) words.add(UnpackedWord(it)) }
            }
        }
        return words
    }
    if (locale.startsWith("en")) {
        val words = mutableListOf<UnpackedWord>()
        for (token in split_english(text)) {
            if (is_chinese(token)) {
                jieba_cut(token).forEach { jw ->
                    val t = jw.trim()
                    if (t.isNotEmpty()) words.add(UnpackedWord(t))
                }
            } else {
                words.add(UnpackedWord(token))
            }
        }
        return words
    }
    return if (text.isEmpty()) emptyList() else listOf(UnpackedWord(text))
}

fun split_english(text: String): List<String> {
    if (text.isEmpty()) return emptyList()
    val sb = StringBuilder()
    for (ch in text) {
        // En and em dashes are padded with spaces so they become their own tokens, e.g. "a—b"
        // yields "a", "—", "b".
        if (ch == '\u2013' || ch == '\u2014') sb.append(' ').append(ch).append(' ') else sb.append(ch)
    }
    return sb.toString().split(Regex("\\s+")).filter { it.isNotEmpty() }
}

fun prepare_line(line: Map<String, Any?>, previous_end_ms: Int = 0, segment: (String, String) -> List<UnpackedWord>): PreparedLineWithCursor {
    val locales = mutableMapOf<String, PreparedLocaleData>()
    // Grows only to the largest end_ms among timed locales, so it never falls below
    // previous_end_ms.
    var running_end = previous_end_ms
    var line_start: Int? = null
    var line_end: Int? = null
    for ((key, raw) in line) {
        if (key in meta_keys || key.endsWith("_w")) continue
        if (raw !is String) continue
        val words_text = line[key + "_w"]
        if (words_text is String && words_text.isNotEmpty()) {
            // Every timed locale is parsed from the same previous_end_ms, not from running_end, so
            // locales do not shift one another.
            val result = parse_words(raw, words_text, previous_end_ms)
            // Bars are removed only from the stored text; parse_words still gets the raw string
            // with them.
            locales[key] = PreparedLocaleData(raw.replace("|", ""), result.words)
            for (w in result.words) {
                // These stay null when no locale has timed words.
                w.start_ms?.let { if (line_start == null || it < line_start!!) line_start = it }
                w.end_ms?.let { if (line_end == null || it > line_end!!) line_end = it }
            }
            if (result.end_ms > running_end) running_end = result.end_ms
        } else {
            val plain = raw.replace("|", "")
            locales[key] = PreparedLocaleData(plain, segment(plain, key))
        }
    }
    val p = line["p"]
    // "p" marks a paragraph end when it is true or a nonzero Int or Long. Any other value,
    // including a string, marks none.
    val is_paragraph_end = (p == true) || (p is Int && p != 0) || (p is Long && p != 0L)
    val audio = (line["a"] as? String)?.takeIf { it.isNotEmpty() }
    // Null when missing or when it holds no strings.
    val citations = (line["c"] as? List<*>)?.filterIsInstance<String>()?.takeIf { it.isNotEmpty() }
    val raw_images = line["i"]
    // A single string becomes a one-item list; a list keeps only its strings and may end up empty,
    // unlike citations.
    val images: List<String>? = when (raw_images) {
        is String -> listOf(raw_images)
        is List<*> -> raw_images.filterIsInstance<String>()
        else -> null
    }
    return PreparedLineWithCursor(
        PreparedLine(locales, line_start, line_end, is_paragraph_end, audio, citations, images),
        running_end,
    )
}
