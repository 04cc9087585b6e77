package education.poly.tutor.dictionary

/// Parsed long-definition line: part-of-speech character, optional phonetic
/// and the list of senses.
data class EnLongDefLine(
    val pos_char: String,
    val phonetic: String?,
    val senses: List<String>,
)
