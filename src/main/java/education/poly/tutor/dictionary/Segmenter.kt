/*
 * Splits text into word tokens that concatenate back to the input. Runs of CJK ideographs are
 * segmented by choosing the chain of dictionary words with the highest summed log-probability.
 * Every other run of characters passes through as a single token.
 */
package education.poly.tutor.dictionary

import kotlin.math.ln
import kotlin.math.min

private const val MAX_WORD_LENGTH = 8
private const val SINGLE_CHAR_LOG_PROB = -15.0

fun segment(text: String, dictionary: Map<String, Double>, total_frequency: Double): List<String> {
    if (text.isEmpty()) return emptyList()
    // Each edge weight is ln(frequency) minus ln(total_frequency), which is the log of the word's
    // share of the total.
    val log_total = ln(total_frequency)
    val result = mutableListOf<String>()
    var index = 0
    while (index < text.length) {
        if (!is_segment_chinese(text[index])) {
            val start = index
            while (index < text.length && !is_segment_chinese(text[index])) index += 1
            result.add(text.substring(start, index))
            continue
        }
        val run_start = index
        while (index < text.length && is_segment_chinese(text[index])) index += 1
        segment_chinese_run(text.substring(run_start, index), dictionary, log_total, result)
    }
    return result
}

private fun segment_chinese_run(run: String, dictionary: Map<String, Double>, log_total: Double, into: MutableList<String>) {
    val length = run.length
    // edges[i] holds every dictionary word starting at i, by its last index.
    val edges = arrayOfNulls<MutableList<DagEdge>>(length)
    for (i in 0 until length) {
        val single = dictionary[run.substring(i, i + 1)]
        // The single-character edge always exists and scores -15 when unknown, so every position
        // can reach the end; words of 2 to 8 chars are added only if the dictionary has them.
        var outgoing = mutableListOf(DagEdge(i, if (single != null) ln(single) - log_total else SINGLE_CHAR_LOG_PROB))
        val max_end = min(i + MAX_WORD_LENGTH, length)
        for (j in (i + 2)..max_end) {
            val frequency = dictionary[run.substring(i, j)] ?: continue
            outgoing.add(DagEdge(j - 1, ln(frequency) - log_total))
        }
        edges[i] = outgoing
    }
    // Most probable path, computed from the end of the run backwards.
    val best = DoubleArray(length + 1)
    val parent = IntArray(length + 1)
    best[length] = 0.0
    parent[length] = length
    // Example with total 100, AB at 10, A and B at 1, and C unknown: best[2] is -15 and best[1] is
    // -4.61 - 15 = -19.61. best[0] then picks AB at -2.30 - 15 = -17.30 over -24.22, which gives
    // AB, C. Ties keep the earlier, shorter edge.
    for (i in (length - 1) downTo 0) {
        var top = Double.NEGATIVE_INFINITY
        var link = i + 1
        for (edge in edges[i]!!) {
            val score = edge.log_prob + best[edge.end + 1]
            if (score > top) {
                top = score
                link = edge.end + 1
            }
        }
        best[i] = top
        parent[i] = link
    }
    var i = 0
    while (i < length) {
        val j = parent[i]
        into.add(run.substring(i, j))
        i = j
    }
}

/**
 * Only UTF-16 units in these three BMP ideograph blocks count, so characters stored as surrogate
 * pairs land in the non-Chinese runs.
 */
private fun is_segment_chinese(c: Char): Boolean =
    c.code in 0x4E00..0x9FFF || c.code in 0x3400..0x4DBF || c.code in 0xF900..0xFAFF
