package education.poly.tutor.textlayout

import java.text.Normalizer

// `⏎` — Unicode U+23CE, used as a standalone line-break token.
const val LINE_BREAK_TOKEN = "⏎"

/**
 * Shared text helpers.
 */

/** Whether `text` contains a Chinese / CJK ideograph. */
fun is_chinese(text: String): Boolean {
    var i = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        if ((cp in 0x4E00..0x9FFF) || (cp in 0x3400..0x4DBF) || (cp in 0xF900..0xFAFF)) return true
        // The cheap range checks run first; the script lookup covers only the
        // radicals-to-CJK-punctuation block and supplementary planes, so only code points in those
        // whose script is HAN count.
        if (((cp in 0x2E80..0x303F) || cp > 0xFFFF) &&
            Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN
        ) return true
        // Step by code point so a surrogate pair is read as one character.
        i += Character.charCount(cp)
    }
    return false
}

// ── Pinyin tone mark markers ───────────────────────
fun tone_marker(tone: Int): String = when (tone) {
    // Any tone outside 1–5, including 0, gives an empty string.
    1 -> "ˉ"  // U+02C9 modifier letter macron
    2 -> "ˊ"  // U+02CA modifier letter acute accent
    3 -> "ˇ"  // U+02C7 caron
    4 -> "ˋ"  // U+02CB modifier letter grave accent
    5 -> "˙"  // U+02D9 dot above (neutral tone)
    else -> ""
}

/**
 * Find the vowel tone of `word` via the tone-mark code points.
 * Returns 1–5; defaults to 5 (neutral).
 */
fun find_tone(word: String): Int {
    // NFD splits precomposed vowels, e.g. "ǎ" into 'a' plus U+030C, so the tone mark is visible;
    // for "ǚ" the diaeresis is skipped and the caron gives 3.
    for (ch in Normalizer.normalize(word, Normalizer.Form.NFD)) {
        when (ch) {
            '\u0304' -> return 1 // combining macron
            '\u0301' -> return 2 // combining acute accent
            '\u030C' -> return 3 // combining caron
            '\u0300' -> return 4 // combining grave accent
            else -> {}
        }
    }
    // No tone mark, including an empty word, counts as neutral.
    return 5
}

private fun is_punctuation_or_symbol(character: Char): Boolean = when (Character.getType(character)) {
    Character.DASH_PUNCTUATION.toInt(),
    Character.START_PUNCTUATION.toInt(),
    Character.END_PUNCTUATION.toInt(),
    Character.CONNECTOR_PUNCTUATION.toInt(),
    Character.OTHER_PUNCTUATION.toInt(),
    Character.MATH_SYMBOL.toInt(),
    Character.CURRENCY_SYMBOL.toInt(),
    Character.MODIFIER_SYMBOL.toInt(),
    Character.OTHER_SYMBOL.toInt(),
    Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
    Character.FINAL_QUOTE_PUNCTUATION.toInt(),
    -> true
    else -> false
}

/**
 * Strip surrounding punctuation / symbols (and an `'s`).
 * No-op if none are involved.
 */
fun get_word_without_punctuation(word: String): String {
    if (word.isEmpty()) return word
    if (!is_punctuation_or_symbol(word.first()) && !is_punctuation_or_symbol(word.last()) &&
        !word.contains("'")
    ) return word
    var w = word
    // Drop an apostrophe-s clitic (writer's, state's).
    val apos = w.indexOf("'s")
    // Only the first ASCII "'s" is removed, wherever it sits: "writer's," becomes "writer," before
    // stripping.
    if (apos >= 0) w = w.removeRange(apos, apos + 2)
    // Strip leading + trailing punctuation/symbol repeatedly.
    while (w.isNotEmpty() && is_punctuation_or_symbol(w.first())) w = w.substring(1)
    while (w.isNotEmpty() && is_punctuation_or_symbol(w.last())) w = w.dropLast(1)
    return w
}

/** Whether `text` contains at least one letter. */
fun has_letter(text: String): Boolean {
    var i = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        if (Character.isLetter(cp)) return true
        i += Character.charCount(cp)
    }
    return false
}

/** Letter-or-digit predicate for a code point (also accepts letter and other numbers). */
fun is_letter_or_digit(code_point: Int): Boolean {
    if (Character.isLetter(code_point) || Character.isDigit(code_point)) return true
    val type = Character.getType(code_point)
    return type == Character.LETTER_NUMBER.toInt() || type == Character.OTHER_NUMBER.toInt()
}

/**
 * Parse a pinyin tone-number string ("2 4") into ASCII-digit tone numbers.
 * Accepts only tokens made entirely of ASCII digits; any other token yields null.
 */
fun parse_tone_numbers(value: String): List<Int>? {
    if (value.isEmpty()) return null
    val result = ArrayList<Int>()
    // Splits on single spaces, so a leading, trailing or double space makes an empty token and the
    // whole result null.
    for (token in value.split(" ")) {
        if (token.isEmpty()) return null
        // Character.isDigit also accepts non-ASCII digits, so the ASCII check comes first.
        for (c in token) if (c.code >= 128 || !Character.isDigit(c)) return null
        result.add(token.toIntOrNull() ?: return null)
    }
    return result
}

/**
 * Dictionary-driven English case canonicalization. A casing variant whose lowercase form is a
 * dictionary headword is returned lowercased ("Abbot" → "abbot"); a word whose lowercase form is
 * NOT a headword keeps its caps.
 *
 * `has_headword` is a `(lowercased) -> Boolean` predicate. With a null predicate, or for an
 * already-lowercase word, the word passes through unchanged.
 */
fun canonical_english_case(word: String, has_headword: ((String) -> Boolean)?): String {
    val predicate = has_headword ?: return word
    val lower = word.lowercase()
    return if (lower != word && predicate(lower)) lower else word
}
