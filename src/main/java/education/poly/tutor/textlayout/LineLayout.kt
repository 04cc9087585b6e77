package education.poly.tutor.textlayout

import kotlin.math.max

/** Number of space-separated ASCII digit groups in [above], or null when it is anything else. */
private fun tone_marker_count(above: String): Int? {
    // "1 2 3" gives 3, while "", "1  2" or "1a" give null: one empty or non-digit group rejects
    // the whole string.
    val parts = above.split(" ")
    if (parts.isEmpty()) return null
    for (p in parts) {
        if (p.isEmpty()) return null
        for (c in p) {
            // isDigit also accepts non-ASCII digits; the code check keeps only 0-9.
            if (c.code >= 128 || !c.isDigit()) return null
        }
    }
    return parts.size
}

private fun leading_whitespace(text: String): String {
    var i = 0
    while (i < text.length && text[i].isWhitespace()) i++
    return text.substring(0, i)
}

/**
 * Greedily packs the words into rows of [ComputeLineLayoutArgs.container_width] and computes each
 * row's height, the total body height and the natural width of every word.
 */
fun compute_line_layout(args: ComputeLineLayoutArgs): LineLayoutResult {
    val settings = args.settings
    val metrics = args.metrics

    // Base 20 with font_size_learning_em 1.5 gives a 30 px learning font.
    val learning_px = args.base_font_px * settings.font_size_learning_em
    val reading_px = args.base_font_px * settings.font_size_pronunciation_em
    val definition_px = args.base_font_px * settings.font_size_definition_em
    val zh_px = args.base_font_px
    fun font(size: Double) = LayoutFont(size, args.font_family)
    val f_learning = font(learning_px)
    val f_reading = font(reading_px)
    val f_definition = font(definition_px)
    val f_zh = font(zh_px)

    val trailing_en_margins_px = metrics.en_margin_total_em * args.base_font_px
    val script_factor = if (args.learning_zh) 2.0 else 1.0

    val word_natural = mutableMapOf<Int, Double>()
    // Flex items, built per word in word order; a break becomes a null that forces a new row.
    // The below row is capped at the base text's width (scaled by the script factor, at least 2 em).
    val flex: List<FlexItem?> = buildList {
        for ((i, word) in args.words.withIndex()) {
            if (word.is_break) {
                add(null)
                continue
            }
            val prefix = leading_whitespace(word.text)
            val visible = word.text.drop(prefix.length)
            // Leading whitespace takes row width as a wordless item, so it never enters a row's
            // word list.
            if (prefix.isNotEmpty()) add(FlexItem(args.measure_width(prefix, f_zh), null, false, false))
            if (visible.isEmpty()) continue
            val base_width = args.measure_width(visible, f_learning)
            val above_width = (word.above)?.let { above ->
                val marks_count = tone_marker_count(above)
                // Each tone marker is given one reading-font em instead of being measured.
                if (marks_count != null) marks_count.toDouble() * reading_px
                else args.measure_width(above, f_reading)
            } ?: 0.0
            // Parentheses are stripped before measuring. Cap example: one visible char, learning
            // em 1.5, factor 2 gives max(3, 2) = 3 em, 48 px at base 16.
            val below_width = word.below?.let { below ->
                args.measure_width(
                    below.replace("(", "").replace(")", ""),
                    f_definition,
                ).coerceAtMost(max(visible.length * settings.font_size_learning_em * script_factor, 2.0) * args.base_font_px)
            } ?: 0.0
            // A word's natural width is the widest of its base, above and below rows.
            val natural = max(base_width, max(above_width, below_width))
            word_natural[i] = natural
            // English margins widen only the packed item; word_natural keeps the bare width.
            add(FlexItem(natural + if (word.script == WordScript.en) trailing_en_margins_px else 0.0, i, word.above != null, word.below != null))
        }
    }

    // Greedy packing: the first row loses the body's first-row indent.
    data class FlexLine(val items: MutableList<FlexItem> = mutableListOf(), var width: Double = 0.0)
    val flex_lines = mutableListOf<FlexLine>()
    var cur = FlexLine()
    fun flush() {
        flex_lines.add(cur)
        cur = FlexLine()
    }
    for (item in flex) {
        if (item == null) {
            // Flushes even an empty row, so consecutive breaks leave empty lines that still take
            // line indices.
            flush()
            continue
        }
        // flex_lines.size is the index of the row being filled, so only row 0 loses the indent.
        val available = available_width(args, flex_lines.size)
        // An item wider than the row still goes onto an empty row; words are never split, so a row
        // can overflow.
        if (cur.items.isNotEmpty() && cur.width + item.width > available) flush()
        cur.items.add(item)
        cur.width += item.width
    }
    if (cur.items.isNotEmpty()) flush()

    val lh = args.metrics.body_line_height ?: 1.0
    val learning_height =
        learning_px * lh + metrics.body_padding_bottom_px + if (args.learning_zh) metrics.zh_pad_top_px else 0.0

    var rows = mutableListOf<VisualRow>()
    // -1 means no content row exists.
    var last_content_index = -1
    var last_content_width = 0.0
    for ((line_index, fl) in flex_lines.withIndex()) {
        val word_indices = mutableListOf<Int>()
        var has_above = false
        var has_below = false
        var line_width = 0.0
        for (item in fl.items) {
            line_width += item.width
            val wi = item.word_index ?: continue
            word_indices.add(wi)
            if (item.has_above) has_above = true
            if (item.has_below) has_below = true
        }
        // A line with no word adds no height, but its index still counts.
        if (word_indices.isEmpty()) continue
        rows.add(
            VisualRow(
                word_indices,
                has_above,
                has_below,
                (if (has_above) (metrics.pron_line_height ?: 1.0) * reading_px else 0.0)
                    + learning_height
                    + (if (has_below) metrics.below_height_em * definition_px else 0.0)
                    + metrics.word_margin_bottom_px
                    + metrics.row_gap_px,
            ),
        )
        last_content_index = line_index
        last_content_width = line_width
    }
    // The trailing marker needs its own row when there is no content row or it overflows the last one.
    val trailing_own_row =
        args.trailing_px > 0 &&
            (last_content_index == -1 || last_content_width + args.trailing_px > available_width(args, last_content_index))
    // The marker's own row has the learning-row height, with no above or below rows.
    val trailing_row_height = if (trailing_own_row) learning_height + metrics.word_margin_bottom_px + metrics.row_gap_px else 0.0
    val body_height = rows.sumOf { it.height } + trailing_row_height + metrics.row_padding_y_px
    return LineLayoutResult(rows, body_height, trailing_own_row, word_natural)
}

private fun available_width(args: ComputeLineLayoutArgs, index: Int): Double =
    args.container_width - if (index == 0) args.first_row_indent_px else 0.0
