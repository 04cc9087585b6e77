package education.poly.tutor.textlayout

/** A full line with all locale variants and timing/metadata. */
data class PreparedLine(
    /** Map of locale → per-locale text and segmented words. */
    val locales: Map<String, PreparedLocaleData>,

    /** Start time in milliseconds. */
    val start_ms: Int? = null,

    /** End time in milliseconds. */
    val end_ms: Int? = null,

    /** Whether this line ends a paragraph. */
    val paragraph_end: Boolean = false,

    /** Audio reference (if available). */
    val audio: String? = null,

    /** Source citation labels. */
    val citations: List<String>? = null,

    /** Images associated with this line. */
    val images: List<String>? = null,
)
