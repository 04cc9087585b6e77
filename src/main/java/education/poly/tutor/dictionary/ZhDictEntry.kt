/*
 * One dictionary entry; only traditional is required, every other field defaults to null.
 */
package education.poly.tutor.dictionary

class ZhDictEntry(
    val traditional: String,
    val simplified: String? = null,
    val pinyin: String? = null,
    val short_english: String? = null,
    val long_english: String? = null,
    val variants: String? = null,
    val frequency: Int? = null,
)
