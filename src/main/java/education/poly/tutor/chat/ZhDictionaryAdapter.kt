package education.poly.tutor.chat

import education.poly.tutor.dictionary.Dictionaries
import education.poly.tutor.dictionary.ZhLookupResult
import education.poly.tutor.textlayout.ZhDictionarySurface

/// Thin `ZhDictionarySurface` adapter over the cached Chinese lookup in
/// `Dictionaries`.
internal class ZhDictionaryAdapter(
    private val dictionaries: Dictionaries,
) : ZhDictionarySurface {
    override fun look_up(word: String): ZhLookupResult? = dictionaries.zh_look_up_cached(word)
}
