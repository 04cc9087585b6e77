package education.poly.tutor.dictionary

/// Result of a successful English lookup. Carries the entry, the form that
/// matched in `entries` (e.g. a look-up of 'ran' returning 'run'),
/// and the source of the hit.
class EnLookupResult(
    val entry: EnDictEntry,
    val matched_form: String,
    val source: EnLookupSource,
)
