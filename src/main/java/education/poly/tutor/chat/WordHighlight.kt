package education.poly.tutor.chat

/// Word-as-spoken highlighting for the transcript.
///
///  The sentence player reports `elapsed_ms` (clock position), and this module
///  maps speakable character counts to per-word time windows and those
///  windows to per-word opacity.
object WordHighlight {
    /// Lead added to the playback position before picking a word's opacity.
    const val anticipation_buffer_ms: Double = 70.0

    // MARK: - Opacity ramps (0...1 fractions)

    /// Words not reached yet.
    const val opacity_coming: Double = 0.4

    /// The word following the one being spoken.
    const val opacity_next: Double = 0.7
    /**
     * Words already spoken stay fully opaque.
     */
    const val opacity_played: Double = 1.0

    /// The word being spoken.
    const val opacity_active: Double = 1.0

    /// Opacity of words without a window.
    const val opacity_neutral: Double = 230.0 / 230.0
    const val fade_seconds: Double = 0.5

    /// Number of code points in `text` that are neither whitespace,
    /// punctuation nor symbols.
    fun speakable_char_count(text: String): Int {
        var count = 0
        var index = 0
        while (index < text.length) {
            val code_point = Character.codePointAt(text, index)
            // Step by the code point's char count so a surrogate pair such as an emoji counts once
            // and is never split.
            index += Character.charCount(code_point)
            if (Character.isWhitespace(code_point)) {
                continue
            }
            // Letters, digits and marks count: "don't!" gives 4, as the apostrophe and '!' are
            // punctuation.
            val category = Character.getType(code_point)
            val punctuation = category == Character.DASH_PUNCTUATION.toInt()
                || category == Character.START_PUNCTUATION.toInt()
                || category == Character.END_PUNCTUATION.toInt()
                || category == Character.CONNECTOR_PUNCTUATION.toInt()
                || category == Character.OTHER_PUNCTUATION.toInt()
                || category == Character.INITIAL_QUOTE_PUNCTUATION.toInt()
                || category == Character.FINAL_QUOTE_PUNCTUATION.toInt()
            val symbol = category == Character.MATH_SYMBOL.toInt()
                || category == Character.CURRENCY_SYMBOL.toInt()
                || category == Character.MODIFIER_SYMBOL.toInt()
                || category == Character.OTHER_SYMBOL.toInt()
            if (punctuation || symbol) {
                continue
            }
            count += 1
        }
        return count
    }

    /// Word windowing: proportional timing from speakable character counts
    /// across the duration, each word's window closing at the next word's
    /// start and opening its "next" phase at the previous word's start.  When
    /// no word has any speakable character, every window is `null`.
    fun windows(words: List<String>, duration_ms: Double): List<WordWindow?> {
        if (words.isEmpty()) {
            return emptyList()
        }
        val lengths = words.map { speakable_char_count(it).toDouble() }
        val total = lengths.sum()
        // Guards the division below; words made only of punctuation or symbols get no window.
        if (total <= 0) {
            return words.map { null }
        }
        var cursor = 0.0
        val starts = ArrayList<Double?>()
        val ends = ArrayList<Double?>()
        for ((index, length) in lengths.withIndex()) {
            // Example: "hi", "there" over 1000 ms gives lengths 2 and 5 of 7, so windows start at
            // 0 and 286.
            val length_ms = length / total * duration_ms
            starts.add(Math.round(cursor).toDouble())
            // The last word ends exactly at duration_ms, so rounding drift leaves no gap at the
            // end.
            ends.add(if (index == words.lastIndex) duration_ms else Math.round(cursor + length_ms).toDouble())
            cursor += length_ms
        }
        // Starts are never null here, so active_until is the next word's start (the last word uses
        // its end), and the first word's prev_start is its own start.
        return words.indices.map { index ->
            val start = starts[index] ?: return@map null
            WordWindow(
                start_ms = start,
                active_until_ms = (index + 1 until words.size)
                    .firstOrNull { starts[it] != null }
                    ?.let { starts[it] }
                    ?: ends[index] ?: start,
                prev_start_ms = (index - 1 downTo 0)
                    .firstOrNull { starts[it] != null }
                    ?.let { starts[it] }
                    ?: start,
            )
        }
    }

    /// The opacity ramp: exactly one word lights up at a time and the "next"
    /// word only dims while it's queued.  `null` → 1.0 (neutral), and words
    /// already played stay fully opaque.
    fun opacity(window: WordWindow?, elapsed_ms: Double): Double {
        if (window == null) {
            return opacity_neutral
        }
        // With the 70 ms lead, a word starting at 286 turns active once elapsed reaches 216.
        val adjusted = elapsed_ms + anticipation_buffer_ms
        return when {
            // Checked from the latest threshold down; past active_until the word reads as played
            // at 1.0.
            adjusted >= window.active_until_ms -> opacity_neutral
            adjusted >= window.start_ms -> opacity_active
            adjusted >= window.prev_start_ms -> opacity_next
            else -> opacity_coming
        }
    }
}
