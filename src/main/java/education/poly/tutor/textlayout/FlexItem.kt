package education.poly.tutor.textlayout

/**
 * One packable box; its width may exceed the word's natural width by English margins.
 */
internal class FlexItem(
    val width: Double,
    /** Index into [ComputeLineLayoutArgs.words]; null for a leading-whitespace item. */
    val word_index: Int?,
    val has_above: Boolean,
    val has_below: Boolean,
)
