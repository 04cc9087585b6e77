/*
 * Splits pipe-separated words and pairs each with the timing entry at the same index, turning
 * relative offsets into absolute start and end times. Untimed words leave the running end
 * unchanged.
 */
package education.poly.tutor.textlayout

// Each timing entry is "wait,duration" in ms, relative to the end of the previous timed word.
fun parse_words(
    text: String,
    timings: String? = null,
    previous_end_ms: Int = 0,
): ParseWordsResult {
    val word_list = text.split("|")
    val timing_list = timings?.split("|") ?: emptyList()
    val words = mutableListOf<UnpackedWord>()
    var prev_end = previous_end_ms

    for ((index, word_text) in word_list.withIndex()) {
        // A null timings string, a short list or a blank entry leaves the word untimed.
        val timing = if (index < timing_list.size) timing_list[index].trim() else ""
        if (timing.isEmpty()) {
            words.add(UnpackedWord(word_text))
            continue
        }
        val parts = timing.split(",")
        // Missing or unparsable numbers count as 0.
        val wait_offset = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val duration = if (parts.size > 1) {
            parts[1].toIntOrNull() ?: 0
        } else 0
        // With prev_end 1000 and timing "200,300", start is 1200 and end is 1500.
        val start = prev_end + wait_offset
        val end = start + duration
        words.add(UnpackedWord(word_text, start, end))
        prev_end = end
    }

    // If no word is timed, the result is previous_end_ms, so calls can be chained.
    return ParseWordsResult(words, prev_end)
}
