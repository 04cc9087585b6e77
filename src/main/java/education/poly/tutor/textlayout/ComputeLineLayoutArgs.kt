package education.poly.tutor.textlayout

/**
 * Inputs for compute_line_layout. Widths and heights share base_font_px's unit, so measure_width
 * must return that unit too.
 */
class ComputeLineLayoutArgs(
    val words: List<LayoutWord>,
    val container_width: Double,
    /** Base font size; every font used by the layout is a multiple of this. */
    val base_font_px: Double,
    val font_family: String? = null,
    val settings: LineLayoutSettings,
    val learning_zh: Boolean,
    /** Width the body's line-indent steals from the FIRST row. */
    val first_row_indent_px: Double = 0.0,
    /** Width the trailing end-marker needs after the last row; 0 when absent. */
    val trailing_px: Double = 0.0,
    val metrics: LineLayoutMetrics = LineLayoutMetrics(),
    /** Measures the width of a string in the given font. */
    val measure_width: (String, LayoutFont) -> Double,
)
