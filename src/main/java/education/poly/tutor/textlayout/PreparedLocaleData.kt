package education.poly.tutor.textlayout

/** Per-locale prepared data within a line. */
data class PreparedLocaleData(
    /** Full line text for this locale. */
    val text: String,

    /** Segmented words. */
    val words: List<UnpackedWord>,
)
