package education.poly.tutor.textlayout

import education.poly.tutor.dictionary.ZhLookupResult

/**
 * Dictionary lookup surface for Chinese words.
 */
interface ZhDictionarySurface {
    /**
     * Every lookup returns a result; this signature never returns null.
     */
    fun look_up(word: String): ZhLookupResult
}
