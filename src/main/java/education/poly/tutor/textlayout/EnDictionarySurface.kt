package education.poly.tutor.textlayout

import education.poly.tutor.dictionary.EnLookupResult

/** Dictionary lookup surface for English words. */
interface EnDictionarySurface {
    /**
     * True when the dictionary holds word; look_up returns its entry.
     */
    fun has(word: String): Boolean

    fun look_up(word: String): EnLookupResult?
}
