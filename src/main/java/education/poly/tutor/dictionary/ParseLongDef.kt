/*
 * Parses multi-line definition text into one record per non-blank line, and null text gives an
 * empty list. Chinese-side lines start with a part-of-speech marker, may carry parenthesized
 * pinyin and split senses on ASCII semicolons. English-side lines start with a one-character part
 * of speech and an optional slash-delimited pronunciation, and split senses on the fullwidth
 * semicolon.
 */
package education.poly.tutor.dictionary

import java.text.Normalizer

val POS_LABELS: Map<String, String> = linkedMapOf(
    "n." to "noun", "v." to "verb", "adj." to "adjective", "adv." to "adverb",
    "pron." to "pronoun", "prep." to "preposition", "conj." to "conjunction",
    "interj." to "interjection", "num." to "numeral", "m." to "measure word",
    "part." to "particle", "idiom" to "idiom", "onom." to "onomatopoeia",
    "aux." to "auxiliary", "abbr." to "abbreviation", "phr." to "phrase",
)

// Longest markers first so that a longer label wins over a shorter prefix.
val POS_MARKERS_BY_LENGTH: List<String> = POS_LABELS.keys.sortedByDescending { it.length }

/**
 * A marker matches only as the whole line or when a space follows it, so "n.x" matches no marker.
 */
private fun detect_pos(line: String): String? =
    POS_MARKERS_BY_LENGTH.firstOrNull { line == it || line.startsWith("$it ") }

private fun has_pinyin_diacritic(content: String): Boolean {
    // NFD splits a toned vowel such as ǎ into a plus a combining caron, so any combining-mark
    // category means the text carries a diacritic.
    val types = Normalizer.normalize(content, Normalizer.Form.NFD).map { Character.getType(it) }
    return types.any { it == Character.NON_SPACING_MARK.toInt() || it == Character.COMBINING_SPACING_MARK.toInt() || it == Character.ENCLOSING_MARK.toInt() }
}

fun parse_zh_long_def_line(line: String): ZhLongDefLine? {
    val text = line.trim()
    if (text.isEmpty()) return null
    // With no marker, the whole line becomes one sense with an empty part of speech, and it is not
    // split on semicolons.
    val pos = detect_pos(text) ?: return ZhLongDefLine("", null, listOf(text))
    var body = text.drop(pos.length).trim()
    var pinyin: String? = null
    if (body.startsWith("(")) {
        val close = body.indexOf(')')
        if (close > 0) {
            val content = body.substring(1, close)
            val after = close + 1
            // The parenthesis counts as pinyin only if it holds 1 to 18 chars with a diacritic and
            // whitespace follows it: "v. (hǎo) good; fine" gives pinyin hǎo and senses good and
            // fine; otherwise the parentheses stay in the senses.
            if (content.length in 1..18 && after < body.length && body[after].isWhitespace() && has_pinyin_diacritic(content)) {
                body = body.substring(after).trim()
                pinyin = content
            }
        }
    }
    val senses = body.split(";").map { it.trim() }.filter { it.isNotEmpty() }
    return ZhLongDefLine(pos, pinyin, senses)
}

fun parse_zh_long_def(s: String?): List<ZhLongDefLine> =
    s?.split("\n")?.mapNotNull { parse_zh_long_def_line(it) } ?: emptyList()

fun parse_en_long_def_line(line: String): EnLongDefLine? {
    val text = line.trim()
    if (text.isEmpty()) return null
    // The part of speech is always just the first character; a pronunciation needs non-empty text
    // between two slashes, so "n /kat/ 猫；猫科" gives kat and the senses 猫 and 猫科.
    val pos = text[0].toString()
    var rest = text.drop(1).trimStart()
    var pron: String? = null
    if (rest.startsWith("/")) {
        val end = rest.indexOf('/', 1)
        if (end > 1) {
            pron = rest.substring(1, end)
            rest = rest.substring(end + 1).trimStart()
        }
    }
    val senses = rest.split("；").map { it.trim() }.filter { it.isNotEmpty() }
    return EnLongDefLine(pos, pron, senses)
}

fun parse_en_long_def(s: String?): List<EnLongDefLine> =
    s?.split("\n")?.mapNotNull { parse_en_long_def_line(it) } ?: emptyList()
