package education.poly.tutor.textlayout

import education.poly.tutor.dictionary.ZhLookupResult

/**
 * Dictionary lookup surface for Chinese words.
 */
interface ZhDictionarySurface {
    /**
     * A miss (not found, or not yet fetched) returns null.
     */
    fun look_up(word: String): ZhLookupResult?
}
