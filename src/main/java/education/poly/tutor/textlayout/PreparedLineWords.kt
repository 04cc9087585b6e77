package education.poly.tutor.textlayout

/** A prepared line with computed word layout. */
data class PreparedLineWords(
    /** Segmented words of the line. */
    val words: List<PreparedWord>,

    /** Whether the line has text above its words. */
    val has_above: Boolean,

    /** Whether the line has text below its words. */
    val has_below: Boolean,
)
