/*
 * Pairs the parsed words with the end time in ms of the last timed word.
 */
package education.poly.tutor.textlayout

data class ParseWordsResult(
    val words: List<UnpackedWord>,
    val end_ms: Int,
)
