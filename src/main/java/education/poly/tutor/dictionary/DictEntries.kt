package education.poly.tutor.dictionary

/// Resolve a Chinese `word` against the entry + variants-index maps.
///
/// Order:
/// 1. direct hit in `entries` (source = traditional if entry.traditional == word else simplified).
/// 2. variants_index hit: resolve the word to its parent key and look that up;
///    source = variants_index.
fun zh_look_up(
    word: String,
    entries: Map<String, ZhDictEntry>,
    variants_index: Map<String, String>,
): ZhLookupResult? {
    // A direct hit wins over variants_index; when traditional and simplified spellings are equal,
    // the source reports traditional.
    entries[word]?.let { entry ->
        val source = if (entry.traditional == word) {
            ZhLookupSource.traditional
        } else {
            ZhLookupSource.simplified
        }
        return ZhLookupResult(entry, word, source)
    }
    val simplified = variants_index[word] ?: return null
    // A variant pointing at a key absent from entries yields null; there is no further fallback.
    val entry = entries[simplified] ?: return null
    return ZhLookupResult(entry, word, ZhLookupSource.variants_index)
}

/// Resolve an English `word` (surface form, any case, any inflection) against
/// the entry + forms-index maps. Lookup order:
/// 1. direct hit on the lowercased input (entry's own headword).
/// 2. forms_index hit (input is a known inflection of some entry's headword).
/// 3. morphology fallback: for each regular-inflection candidate, try entries
///    directly and then through forms-index.
/// `matched_form` is the lowercased input on a direct hit, otherwise the key
/// that matched in `entries`.
fun en_look_up(
    word: String,
    entries: Map<String, EnDictEntry>,
    forms_index: Map<String, String>,
): EnLookupResult? {
    // Every later lookup, morphology candidates included, uses this lowercased key, so keys in
    // either map with uppercase letters never match.
    val key = word.lowercase()
    entries[key]?.let { entry ->
        return EnLookupResult(entry, key, EnLookupSource.direct)
    }
    // A forms_index hit whose headword is missing from entries falls through to morphology rather
    // than returning null.
    forms_index[key]?.let { headword ->
        entries[headword]?.let { entry ->
            return EnLookupResult(entry, headword, EnLookupSource.forms_index)
        }
    }
    // Candidates are tried in generation order and the first hit in either map wins, so candidate
    // order settles ambiguous forms.
    for (candidate in morphology_candidates(key)) {
        entries[candidate]?.let { entry ->
            return EnLookupResult(entry, candidate, EnLookupSource.morphology)
        }
        forms_index[candidate]?.let { headword ->
            entries[headword]?.let { entry ->
                return EnLookupResult(entry, headword, EnLookupSource.morphology)
            }
        }
    }
    return null
}
