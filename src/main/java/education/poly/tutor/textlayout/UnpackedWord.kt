package education.poly.tutor.textlayout

/** One tappable / renderable unit: its visible `text` and optional start/end times in ms. */
data class UnpackedWord(
    val text: String,
    val start_ms: Int? = null,
    val end_ms: Int? = null,
)
