/*
 * Holds spacing defaults for laying out rows, in px, em or unitless line heights.
 */
package education.poly.tutor.textlayout

/**
 * Both line heights stay null unless a caller sets them.
 */
data class LineLayoutMetrics(
    val row_padding_y_px: Double = 8.0,
    val word_margin_bottom_px: Double = 2.0,
    val body_padding_bottom_px: Double = 2.0,
    val zh_pad_top_px: Double = 4.0,
    val below_height_em: Double = 2.2,
    val en_margin_total_em: Double = 0.4,
    val body_line_height: Double? = null,
    val pron_line_height: Double? = null,
    val row_gap_px: Double = 0.0,
)
