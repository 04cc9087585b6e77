package education.poly.tutor.dictionary

/** Result from the dictionary lookup. */
class ZhLookupResult(
    val entry: ZhDictEntry,
    /** Which characters actually matched. */
    val matched_form: String,
    val source: ZhLookupSource,
)
