package education.poly.tutor.textlayout

/** Per-script word → [WordStatus] lookups. */
data class VocabStatusLookups(
    val zh: Map<String, WordStatus>? = null,
    val en: Map<String, WordStatus>? = null,
)
