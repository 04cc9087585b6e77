package education.poly.tutor.textlayout

/** One piece of a line cue: a word with optional stacked rows, or a break spacer. */
data class LayoutWord(
    val text: String,
    val above: String? = null,
    val below: String? = null,
    val is_break: Boolean = false,
    /** Per-word script for mixed-script lines; English words get extra margins. */
    val script: WordScript? = null,
)
