package education.poly.tutor.clipboard

import java.util.regex.Pattern

private val closing_quotes = ")\"'”’」』"
private val opening_quotes = "\"'“‘「『"

/** Common abbreviations that should never end a sentence. */
val sentence_abbreviations: List<String> = listOf(
    "Dr", "Mr", "Mrs", "Ms", "Prof", "Sr", "Jr", "Sen", "Rep", "Gov",
    "Sgt", "Col", "Gen", "Lt", "Capt", "Maj", "Vs", "vs", "Etc", "etc",
    "e.g", "i.e", "cf", "St", "No", "Ph.D", "approx", "est",
    "min", "max", "Inc", "Ltd", "Co", "Corp", "Bros",
    "Jan", "Feb", "Mar", "Apr", "Jun", "Jul", "Aug", "Sep", "Sept",
    "Oct", "Nov", "Dec", "a.m", "p.m", "Ave", "Blvd", "Rd",
    "Fig", "Vol", "pp",
)

/**
 * A CJK terminator splits even with no space after it, unless a closing quote follows, in which
 * case the split moves after that quote. Latin .?! splits only before whitespace, optionally after
 * one ) " or '. "Hi. There" gives "Hi." and "There".
 */
private val split_pattern = Pattern.compile(
    """(?<=[。？！])(?![)"'”’」』])\s*""" +
    """|(?<=[。？！][)"'”’」』])\s*""" +
    """|(?<=[.?!][)"']?)\s+"""
)

/**
 * Matching keeps case, as the list spells each form it protects ("Vs" and "vs"), so a sentence that
 * ends with "no." still ends there. "Dr. Smith" becomes "__ABBREV_0__ Smith".
 */
private val abbreviations_pattern = Pattern.compile(
    """\b(${sentence_abbreviations.joinToString("|") { Pattern.quote(it) }})\."""
)

/**
 * Matches dotted sequences of two or more single letters with no internal
 * whitespace, such as "U.S.A.", which the abbreviations list does not cover.
 */
private val structural_acronym_pattern = Pattern.compile(
    """\b(?:[A-Z]\.){2,}""", Pattern.CASE_INSENSITIVE
)

/**
 * Split a paragraph into individual sentences using punctuation-based
 * splitting with abbreviation protection. Newlines are NOT handled here;
 * the caller splits on \n before calling this.
 */
fun split_paragraph_into_sentences(paragraph: String): List<String> {
    // Blank input yields no sentences rather than one empty one.
    if (paragraph.trim().isEmpty())
        return emptyList()

    var counter = 0
    val placeholders = LinkedHashMap<String, String>()

    // Step 1: replace any sentence abbreviation with a placeholder.
    var protected = replace_matches(paragraph, abbreviations_pattern) { matched, _ ->
        val key = "__ABBREV_${counter}__"
        counter++
        placeholders[key] = matched
        key
    }

    // Step 2: protect dotted acronyms that the word list can't know about.
    // When the acronym is followed by whitespace and then a capital letter or
    // an opening quote, its final period is left outside the placeholder so
    // the sentence can still end there.
    protected = replace_matches(protected, structural_acronym_pattern) { matched, rest ->
        val whitespace = rest.takeWhile { ch -> ch.isWhitespace() }
        // At the end of the text this is null, so the period stays hidden. Nothing follows to
        // split from anyway.
        val after_space = rest.getOrNull(whitespace.length)
        val ends_sentence = whitespace.isNotEmpty() && after_space != null
            && (after_space in 'A'..'Z' || after_space in opening_quotes)
        // The counter is shared with step 1, so keys stay unique. The trailing "__" keeps
        // "__ABBREV_1__" from matching inside "__ABBREV_10__" during restore.
        val key = "__ABBREV_${counter}__"
        counter++
        if (ends_sentence) {
            // "U.S.A. The" stores "U.S.A" and leaves the period visible, so a split follows.
            // "U.S.A. is" hides the whole acronym.
            placeholders[key] = matched.dropLast(1)
            "$key."
        } else {
            placeholders[key] = matched
            key
        }
    }

    // Step 3: split on sentence-ending punctuation (and CJK equivalents).
    val raw_sentences = regex_split(protected, split_pattern)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    // Step 4: restore placeholders with their original text.
    return raw_sentences.map { sentence ->
        var result = sentence
        for ((key, value) in placeholders)
            result = result.replace(key, value)
        result
    }
}

/**
 * Regex replace helper that calls `transform` for each match and uses the
 * return value as the replacement text. `after` is the text following the
 * match, for context-dependent replacements such as structural acronyms.
 */
private fun replace_matches(
    text: String, pattern: Pattern,
    transform: (matched: String, after: String) -> String
): String {
    val matcher = pattern.matcher(text)
    val stringBuilder = StringBuilder()
    var lastEnd = 0
    while (matcher.find()) {
        // Only a match that starts at or after the previous one's end is replaced, so replacements
        // never overlap.
        if (matcher.start() >= lastEnd) {
            stringBuilder.append(text, lastEnd, matcher.start())
            val matched = text.substring(matcher.start(), matcher.end())
            val after = text.substring(matcher.end())
            stringBuilder.append(transform(matched, after))
            lastEnd = matcher.end()
        }
    }
    stringBuilder.append(text, lastEnd, text.length)
    return stringBuilder.toString()
}

/**
 * Splits text around the matches of `pattern`, always keeping the segment
 * after the last match, even when it is empty.
 */
private fun regex_split(text: String, pattern: Pattern): List<String> {
    val matcher = pattern.matcher(text)
    val parts = mutableListOf<String>()
    var lastEnd = 0
    while (matcher.find()) {
        if (matcher.start() >= lastEnd) {
            parts.add(text.substring(lastEnd, matcher.start()))
            lastEnd = matcher.end()
        }
    }
    // The trailing segment may be empty; the caller filters empty parts.
    parts.add(text.substring(lastEnd))
    return parts
}

/**
 * Parses clipboard text into a two-level structure:
 *   - paragraphs (split by \n)
 *     - sentences (split by punctuation within each paragraph)
 *
 * Each sentence is a map of {learning: sentence}.
 * Returns a list of paragraphs, where each paragraph is a list of sentences.
 */
fun parse_clipboard_to_lines(text: String, learning: String): List<List<Map<String, Any>>> {
    // Blank lines are dropped, so every paragraph holds at least one sentence.
    return text.lines().filter { it.trim().isNotEmpty() }.map { paragraph ->
        split_paragraph_into_sentences(paragraph).map { sentence_text ->
            mapOf(learning to sentence_text.trim())
        }
    }
}

/**
 * Flatten paragraphs with paragraph markers.
 * Each item includes all sentences, with "p": true on the last
 * sentence of every paragraph except the final one.
 */
fun flatten_lines_with_paragraph_markers(
    paragraphs: List<List<Map<String, Any>>>
): List<Map<String, Any>> {
    val result = mutableListOf<Map<String, Any>>()
    for ((paragraph_index, sentences) in paragraphs.withIndex()) {
        for ((sentence_index, sentence) in sentences.withIndex()) {
            // For [[a, b], [c]], only b gets "p". The last paragraph never does.
            val is_paragraph_end = sentence_index == sentences.size - 1
            val is_not_last_paragraph = paragraph_index < paragraphs.size - 1
            if (is_paragraph_end && is_not_last_paragraph) {
                // This builds a new map, so the input map is not modified.
                result.add(sentence + ("p" to true))
            } else {
                result.add(sentence)
            }
        }
    }
    return result
}
