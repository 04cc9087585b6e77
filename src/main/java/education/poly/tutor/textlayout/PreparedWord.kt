package education.poly.tutor.textlayout

/** Individual word within a laid-out line. */
data class PreparedWord(
    /** Text shown above the word. */
    val above: String? = null,

    /** The word text. */
    val text: String,

    /** Text shown below the word. */
    val below: String? = null,

    /** Word start time in milliseconds. */
    val start_ms: Int? = null,

    /** Word end time in milliseconds. */
    val end_ms: Int? = null,

    /** Whether this word is a break. */
    val is_break: Boolean = false,

    /** Key for per-word click dispatch. */
    val click_key: String? = null,

    /** Whether views of this word are tracked. */
    val track_views: Boolean = false,

    /** Per-word script override. */
    val script: WordScript? = null,

    /** Whether this word is a name. */
    val is_name: Boolean = false,
)
