package education.poly.tutor.textlayout

/** [size] is in the same unit as [ComputeLineLayoutArgs.base_font_px]. */
data class LayoutFont(val size: Double, val family: String? = null)
