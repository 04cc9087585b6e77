/*
 * Bundles the rows, total height and per-column widths from one line layout.
 */
package education.poly.tutor.textlayout

data class LineLayoutResult(
    val rows: List<VisualRow>,
    val total_height: Double,
    val trailing_own_row: Boolean,
    val column_widths: Map<Int, Double>,
)
