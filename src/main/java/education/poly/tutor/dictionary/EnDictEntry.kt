package education.poly.tutor.dictionary

/// An English dictionary entry. Short and long definitions in both
/// simplified and traditional script.
class EnDictEntry(
    val word: String,
    val phonetic: String? = null,
    val short_simplified: String? = null,
    val short_traditional: String? = null,
    val long_simplified: String? = null,
    val long_traditional: String? = null,
    val forms: String? = null,
)
