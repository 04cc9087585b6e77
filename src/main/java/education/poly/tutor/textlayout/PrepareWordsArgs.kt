/*
 * Holds prepare_words inputs; my_own_words turns off enrichment and view tracking, and unset
 * dictionaries or statuses simply yield no lookups.
 */
package education.poly.tutor.textlayout

class PrepareWordsArgs(
    val words: List<UnpackedWord>,
    val learning: String,
    val mother_script: MotherScript? = null,
    val chinese_dictionary: ZhDictionarySurface? = null,
    val dictionary: EnDictionarySurface? = null,
    val vocab_statuses: VocabStatusLookups? = null,
    val settings: PrepSettings,
    val my_own_words: Boolean = false,
    val mother: String? = null,
)
