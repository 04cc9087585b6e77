package education.poly.tutor.textlayout

/** One visual line, in row→word index order. */
data class VisualRow(
    val word_indices: List<Int>,
    val has_above: Boolean,
    val has_below: Boolean,
    val height: Double,
)
