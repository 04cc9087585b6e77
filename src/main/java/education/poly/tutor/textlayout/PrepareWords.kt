/*
 * Builds the display form of each word in a line. That covers name-marker stripping, Chinese
 * script normalization, English case fixing, click key and view tracking. It also adds
 * pronunciation above and a definition below from dictionaries and vocabulary statuses.
 * prepare_words runs each word through prepare_one and notes whether any word got above or below
 * text. prepare_one picks the Chinese or English enrichment path from the learning locale and the
 * word's script, and own words skip enrichment.
 */
package education.poly.tutor.textlayout

import education.poly.tutor.dictionary.EnDictEntry
import education.poly.tutor.dictionary.ZhDictEntry

fun prepare_words(args: PrepareWordsArgs): PreparedLineWords {
    val is_zh = args.learning.startsWith("zh")
    val is_en = args.learning.startsWith("en")
    // A missing mother locale counts as not Chinese, so definitions stay on.
    val mother_is_zh = args.mother?.startsWith("zh") ?: false

    var has_pron = false
    var has_def = false
    val out = mutableListOf<PreparedWord>()
    for (w in args.words) {
        val p = prepare_one(w, args, is_zh, is_en, mother_is_zh)
        if (p.above != null) has_pron = true
        if (p.below != null) has_def = true
        out.add(p)
    }
    return PreparedLineWords(out, has_pron, has_def)
}

private fun prepare_one(
    w: UnpackedWord,
    args: PrepareWordsArgs,
    is_zh: Boolean,
    is_en: Boolean,
    mother_is_zh: Boolean,
): PreparedWord {
    // A break token keeps no timing and no click key.
    if (w.text == LINE_BREAK_TOKEN) return PreparedWord(text = "", is_break = true)

    var display = w.text
    var is_character_name = false
    val at = find_name_marker(display)
    // Only the first '@' is removed. is_name is set only for such marked names, not for every
    // Chinese word.
    if (at != null) {
        // The name flag follows is_chinese of the text after the '@' is removed.
        display = display.removeRange(at, at + 1)
        is_character_name = is_chinese(display)
    }

    val base = PreparedWord(
        text = display,
        start_ms = w.start_ms,
        end_ms = w.end_ms,
        is_name = is_character_name,
    )

    val trimmed = display.trim()
    if (trimmed.isEmpty()) return base

    // word is the lookup and click key; display keeps the surrounding characters.
    var word = get_word_without_punctuation(trimmed)
    // Tokens made only of punctuation keep the base word, with no click_key or track_views flag.
    if (word.isEmpty()) return base

    val is_chinese_word = is_chinese(word)
    val is_target_word_in_learning_script = is_zh && is_chinese_word

    var zh_entry: ZhDictEntry? = null
    // The entry looked up here is reused for script normalization, the opposite-script check and
    // Chinese enrichment.
    if (is_target_word_in_learning_script && args.chinese_dictionary != null) {
        val res = args.chinese_dictionary.look_up(word)
        zh_entry = res?.entry
        val normalized = normalize_to_learning_script(word, args.learning, zh_entry)
        if (normalized != null) {
            // The first occurrence of word in display is swapped, so surrounding punctuation
            // stays; if it is not found, display is unchanged but word is still normalized.
            val swapIdx = display.indexOf(word)
            display = if (swapIdx >= 0) display.replaceRange(swapIdx, swapIdx + word.length, normalized) else display
            word = normalized
        }
    }

    if (is_en && !is_chinese_word) {
        // The case check is given the dictionary's has test, or null when no dictionary is set.
        word = canonical_english_case(word, args.dictionary?.let { d -> { x: String -> d.has(x) } })
    }

    // Words that are neither Chinese nor contain a letter, such as digits, get no script.
    val script: WordScript? =
        if (is_chinese_word) WordScript.zh else if (has_letter(word)) WordScript.en else null

    val zh_status = if (is_target_word_in_learning_script) args.vocab_statuses?.zh?.get(word) else null
    val known_opposite_script = if (is_target_word_in_learning_script) {
        find_known_opposite_script(word, zh_entry, args.vocab_statuses)
    } else null

    // A word of two or more characters with no explicit status, each character marked known,
    // counts as known and loses its pronunciation.
    val inferred_known =
        is_target_word_in_learning_script && (zh_status == null || zh_status == WordStatus.unknown)
            && all_characters_known(word, args.vocab_statuses)

    val before = base.copy(
        text = display,
        click_key = word,
        track_views = !args.my_own_words && known_opposite_script == null &&
            ((is_zh && is_chinese_word) || (is_en && !is_chinese_word)),
        script = script,
    )

    // my_own_words is checked first, so own words never get above or below text.
    return when {
        args.my_own_words -> before
        is_zh && is_chinese_word ->
            enrich_chinese(before, word, args.chinese_dictionary, args.settings, zh_status, zh_entry, known_opposite_script, mother_is_zh, inferred_known)
        is_en && !is_chinese_word ->
            enrich_english(before, word, args.dictionary, args.vocab_statuses, args.settings, args.mother_script)
        else -> before
    }
}

// Index of an '@' name marker, if only non-alphanumeric characters precede it.
private fun find_name_marker(text: String): Int? {
    val at = text.indexOf('@')
    if (at < 0) return null
    var j = 0
    while (j < at) {
        val cp = text.codePointAt(j)
        // E.g. "(@李" returns 1, while "a@b" returns null.
        if (is_letter_or_digit(cp)) return null
        j += Character.charCount(cp)
    }
    return at
}

private fun all_characters_known(word: String, vocab_statuses: VocabStatusLookups?): Boolean {
    // A single character is never inferred known from itself.
    if (word.length < 2) return false
    val zh = vocab_statuses?.zh ?: return false
    return word.all { ch -> zh[ch.toString()] == WordStatus.known }
}

/**
 * Returns the other form only when the entry's simplified and traditional forms differ: zh-CN maps
 * traditional to simplified, zh-TW maps simplified to traditional, and other locales get null.
 */
private fun normalize_to_learning_script(text: String, learning: String, entry: ZhDictEntry?): String? {
    if (entry == null) return null
    val simplified = entry.simplified ?: return null
    if (simplified == entry.traditional) return null
    if (learning == "zh-CN" && text == entry.traditional) return simplified
    if (learning == "zh-TW" && text == simplified) return entry.traditional
    return null
}

/**
 * Returns the other script's form only if the user marked it known. It then serves as the above
 * text and suppresses the definition and view tracking.
 */
private fun find_known_opposite_script(text: String, entry: ZhDictEntry?, vocab_statuses: VocabStatusLookups?): String? {
    if (entry == null) return null
    val simplified = entry.simplified ?: return null
    val opposite = if (text == entry.traditional) simplified else entry.traditional
    if (opposite == null || opposite == text) return null
    return if (vocab_statuses?.zh?.get(opposite) == WordStatus.known) opposite else null
}

private fun pinyin_without_spaces(entry: ZhDictEntry): String = (entry.pinyin ?: "").replace(" ", "")

private fun enrich_chinese(
    w: PreparedWord,
    text: String,
    chinese_dictionary: ZhDictionarySurface?,
    settings: PrepSettings,
    status: WordStatus?,
    entry: ZhDictEntry?,
    opposite_script: String?,
    mother_is_zh: Boolean,
    all_characters_known: Boolean,
): PreparedWord = w.copy(
    above = derive_chinese_above(text, status, entry, opposite_script, settings, chinese_dictionary, all_characters_known),
    below = if (mother_is_zh) null else derive_chinese_below(status, entry, opposite_script, settings),
)

private fun derive_chinese_above(
    text: String,
    status: WordStatus?,
    entry: ZhDictEntry?,
    opposite_script: String?,
    settings: PrepSettings,
    chinese_dictionary: ZhDictionarySurface?,
    all_characters_known: Boolean,
): String? {
    // The checks run in order. Each gate is tried first: setting off, inferred known, then known,
    // ignore or wordlist status. Then come the known opposite script, tone digits per syllable for
    // tone status, and the entry's pinyin without spaces. Last, pinyin is composed from
    // per-character lookups.
    if (!settings.show_pronunciation) return null
    if (all_characters_known) return null
    if (status == WordStatus.known || status == WordStatus.ignore || status == WordStatus.wordlist) return null
    if (opposite_script != null) return opposite_script
    val pinyin = entry?.pinyin
    if (status == WordStatus.tone && !pinyin.isNullOrEmpty()) {
        return pinyin.split(" ").joinToString(" ") { find_tone(it).toString() }
    }
    if (entry != null && !pinyin.isNullOrEmpty()) return pinyin_without_spaces(entry)
    if (text.length > 1) {
        val parts = mutableListOf<String>()
        for (ch in text) {
            // Any character with no entry or no pinyin drops the whole pronunciation rather than
            // giving a partial one.
            val res = chinese_dictionary?.look_up(ch.toString()) ?: return null
            val e = res.entry
            val p = e.pinyin
            if (p.isNullOrEmpty()) return null
            parts.add(pinyin_without_spaces(e))
        }
        return parts.joinToString("")
    }
    return null
}

private fun derive_chinese_below(status: WordStatus?, entry: ZhDictEntry?, opposite_script: String?, settings: PrepSettings): String? {
    if (!settings.show_definition) return null
    // Definitions show only for words with no status or unknown status.
    if (status != null && status != WordStatus.unknown) return null
    if (opposite_script != null) return null
    val def = entry?.short_english
    return if (!def.isNullOrEmpty()) def else null
}

private fun enrich_english(
    w: PreparedWord,
    text: String,
    dictionary: EnDictionarySurface?,
    vocab_statuses: VocabStatusLookups?,
    settings: PrepSettings,
    mother_script: MotherScript?,
): PreparedWord {
    // Both lookups use the case-fixed word.
    val entry = dictionary?.look_up(text)?.entry
    val status = vocab_statuses?.en?.get(text)
    return w.copy(
        above = derive_english_above(entry, status, settings),
        below = derive_english_below(entry, status, settings, mother_script),
    )
}

private fun derive_english_above(entry: EnDictEntry?, status: WordStatus?, settings: PrepSettings): String? {
    if (!settings.show_pronunciation) return null
    if (status == WordStatus.known || status == WordStatus.ignore || status == WordStatus.wordlist) return null
    val phonetic = entry?.phonetic
    return if (!phonetic.isNullOrEmpty()) phonetic else null
}

private fun derive_english_below(entry: EnDictEntry?, status: WordStatus?, settings: PrepSettings, mother_script: MotherScript?): String? {
    if (!settings.show_definition) return null
    if (status != null && status != WordStatus.unknown) return null
    if (entry == null) return null
    // Any mother script other than traditional, including null, gets the simplified definition.
    val def = if (mother_script == MotherScript.traditional) entry.short_traditional else entry.short_simplified
    return if (!def.isNullOrEmpty()) def else null
}
