/*
 * Forwards the text layout's word queries to Dictionaries, with lookups going through its cached
 * English lookup and membership checks through en_has.
 */
package education.poly.tutor.chat

import education.poly.tutor.dictionary.Dictionaries
import education.poly.tutor.dictionary.EnLookupResult
import education.poly.tutor.textlayout.EnDictionarySurface

/** Adapts Dictionaries to the text layout dictionary surface. */
internal class EnDictionaryAdapter(
    private val dictionaries: Dictionaries,
) : EnDictionarySurface {

    /**
     * A null result from the cached lookup passes straight through to the caller.
     */
    override fun look_up(word: String): EnLookupResult? =
        dictionaries.en_look_up_cached(word)

    override fun has(word: String): Boolean =
        dictionaries.en_has(word)
}
