/*
 * Turns one chat line map into a composed view. resolve_chat_line picks the learning-language
 * locale and prepares its words; it also computes a row layout when the width is positive and the
 * words are not the user's own. ChatLineView keeps that result in a remember keyed on its inputs
 * and the dictionary and vocab versions. With prepared words and a non-empty layout, RowsView
 * draws each row as WordItem columns, with optional readings above and definitions below, and
 * playback timing drives each word's opacity; otherwise the plain text is shown. Slot heights come
 * from font_line_height, whose line-height cache is shared by all calls and guarded by
 * synchronized.
 */
package education.poly.tutor.chat

import android.text.TextPaint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.Theme
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.WordDisplaySettings
import education.poly.tutor.dictionary.Dictionaries
import education.poly.tutor.press_button
import education.poly.tutor.textlayout.ComputeLineLayoutArgs
import education.poly.tutor.textlayout.LayoutFont
import education.poly.tutor.textlayout.LayoutWord
import education.poly.tutor.textlayout.LineLayoutResult
import education.poly.tutor.textlayout.LineLayoutSettings
import education.poly.tutor.textlayout.MotherScript
import education.poly.tutor.textlayout.PrepareWordsArgs
import education.poly.tutor.textlayout.PreparedLineWords
import education.poly.tutor.textlayout.PreparedWord
import education.poly.tutor.textlayout.TextMeasurer
import education.poly.tutor.textlayout.VisualRow
import education.poly.tutor.textlayout.VocabStatusLookups
import education.poly.tutor.textlayout.WordScript
import education.poly.tutor.textlayout.compute_line_layout
import education.poly.tutor.textlayout.default_segment
import education.poly.tutor.textlayout.parse_tone_numbers
import education.poly.tutor.textlayout.prepare_line
import education.poly.tutor.textlayout.prepare_words
import education.poly.tutor.word.FocusedWordModel
import kotlinx.coroutines.delay

/**
 Renders one chat line: the learning-language words laid out in rows with their readings and
 definitions, or the plain text as a fallback, followed by the translation when enabled.
 */
@Composable
fun ChatLineView(
    line: Map<String, Any?>,
    learning: String,
    mother: String?,
    container_width_px: Double,
    settings: WordDisplaySettings,
    my_own_words: Boolean,
    text_color: Color? = null,
    highlight: ChatShellModel.PlayingSentence? = null,
    trailing_accessory: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // A remember without keys fetches the shared Dictionaries and vocab handles once for this call
    // site and reuses them on later recompositions.
    val dictionaries = remember { Dictionaries.shared(context) }
    val vocab = remember { AppServices.shared(context).vocab }
    // Re-resolve the line whenever the dictionaries or the vocab store publish a new version.
    val dictVersion by dictionaries.version.collectAsState()
    val vocabVersion by vocab.version.collectAsState()
    // Every font size below is an em multiple of this value; for example, on a density of 2.0 it
    // is 32.0 px.
    val base_font_px = with(density) { 16.dp.toPx().toDouble() }

    // dictVersion and vocabVersion are not read inside the block, but as keys they force a fresh
    // resolve whenever either flow emits. base_font_px is not a key, so a density change alone
    // does not re-resolve.
    val resolved = remember(line, learning, mother, container_width_px, settings, my_own_words, dictVersion, vocabVersion) {
        resolve_chat_line(
            line = line,
            learning = learning,
            mother = mother,
            container_width_px = container_width_px,
            base_font_px = base_font_px,
            settings = settings,
            my_own_words = my_own_words,
            dictionaries = dictionaries,
            vocab_lookups = { vocab.lookups },
        )
    }

    Column(
        horizontalAlignment = Alignment.Start,
    ) {
        val chat_words = resolved.prepared
        val layout = resolved.layout

        // The plain-text branch covers three cases: the layout was skipped (own words or zero
        // width), it produced no rows, or no locale matched. In the last case plain_text is null
        // and only the translation can appear.
        if (chat_words == null || layout == null || layout.rows.isEmpty()) {
            resolved.plain_text?.let { text ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets long text shrink to leave room for the
                    // accessory without stretching short text across the row.
                    BasicText(
                        text = text,
                        style = TextStyle(
                            color = text_color ?: Theme.colors.color,
                            fontSize = with(density) { (base_font_px * settings.font_size_learning_em).toFloat().toSp() },
                        ),
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    if (trailing_accessory != null) {
                        Box(modifier = Modifier.padding(start = 6.dp)) {
                            trailing_accessory()
                        }
                    }
                }
            }
        } else {
            if (highlight != null) {
                // Tick the elapsed playback time every 80 ms while this sentence plays.
                val elapsed = remember(highlight) { mutableDoubleStateOf(0.0) }
                // Keyed on highlight, so the loop restarts for a new sentence and is cancelled
                // when highlight becomes null and this branch leaves composition. Elapsed time is
                // wall-clock time since started_at_ms.
                LaunchedEffect(highlight) {
                    while (true) {
                        elapsed.doubleValue = (System.currentTimeMillis() - highlight.started_at_ms).toDouble()
                        delay(80)
                    }
                }
                // RowsView indexes this list by word index, so it is built from the same
                // chat_words.words order. It is rebuilt only when the words or the duration
                // change.
                val window_list = remember(chat_words, highlight.duration_ms) {
                    WordHighlight.windows(chat_words.words.map { it.text }, highlight.duration_ms)
                }
                RowsView(
                    prepared = chat_words,
                    result = layout,
                    settings = settings,
                    base_font_px = base_font_px,
                    text_color = text_color,
                    windows = window_list,
                    elapsed_ms = elapsed.doubleValue,
                    trailing_accessory = trailing_accessory,
                    density = density,
                )
            } else {
                // Passing null windows gives every word opacity_neutral.
                RowsView(chat_words, layout, settings, base_font_px, text_color, null, 0.0, trailing_accessory, density)
            }
        }

        // This sits outside both branches, so the translation also shows when no learning text was
        // resolved.
        if (settings.show_translation) {
            resolved.translation?.let { translation ->
                BasicText(
                    text = translation,
                    style = TextStyle(
                        color = Theme.colors.translation,
                        fontSize = 13.sp,
                    ),
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

/**
 * Maps a font size in px to its ascent-to-descent height. Entries are keyed on the exact Double
 * and never evicted.
 */
private val line_height_cache = HashMap<Double, Double>()

@Composable
private fun RowsView(
    prepared: PreparedLineWords,
    result: LineLayoutResult,
    settings: WordDisplaySettings,
    base_font_px: Double,
    text_color: Color?,
    windows: List<WordWindow?>?,
    elapsed_ms: Double,
    trailing_accessory: (@Composable () -> Unit)?,
    density: Density,
) {
    // below_lines is computed once per row, so every word in a row reserves the same definition
    // height and the learning text stays aligned.
    result.rows.forEachIndexed { row_index, row ->
        val below_lines = row_below_lines(row, prepared, settings, base_font_px)
        Row(verticalAlignment = Alignment.Top) {
            row.word_indices.forEachIndexed { pos, wi ->
                WordItem(
                    word = prepared.words[wi],
                    column_width = result.column_widths[wi],
                    has_above = row.has_above,
                    has_below = row.has_below,
                    below_lines = below_lines,
                    suppress_leading_whitespace = pos == 0,
                    opacity = windows?.let { WordHighlight.opacity(it[wi], elapsed_ms) } ?: WordHighlight.opacity_neutral,
                    settings = settings,
                    base_font_px = base_font_px,
                    text_color = text_color,
                    density = density,
                )
            }
            // The accessory follows the last word of the last row only.
            if (row_index == result.rows.lastIndex && trailing_accessory != null) {
                val y_offset = accessory_center_offset(row.has_above, settings, base_font_px)
                Box(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .offset(y = with(density) { y_offset.toFloat().toDp() }),
                    contentAlignment = Alignment.TopStart,
                ) {
                    trailing_accessory()
                }
            }
        }
    }
}

/** Number of definition lines the row needs: 2 if any definition is wider than its word's slot, else 1. */
private fun row_below_lines(
    row: VisualRow,
    prepared: PreparedLineWords,
    settings: WordDisplaySettings,
    base_font_px: Double,
): Int {
    // When has_below is false, WordItem never reads below_lines, so 1 is just a placeholder.
    if (!row.has_below) return 1
    val definition_font = LayoutFont(base_font_px * settings.font_size_definition_em, null)
    for (wi in row.word_indices) {
        val word = prepared.words[wi]
        // Parentheses are stripped exactly as WordItem strips them before display, so the measured
        // text matches the drawn text. Words without a definition are skipped.
        val below = word.below?.replace("(", "")?.replace(")", "") ?: continue
        val char_count = word.text.dropWhile { it.isWhitespace() }.length
        val chinese_multiplier = if (word.script == WordScript.zh) 2.0 else 1.0
        // Worked example with base 32 px and learning em 1.0. A zh word "你好" gives 2×1×2 = 4, so
        // the limit is 128 px. A one-letter English word gives max(1, 2) = 2, so the limit is 64
        // px. WordItem computes the same limit, because its text also has leading whitespace
        // dropped.
        val min_below_width = maxOf(char_count * settings.font_size_learning_em * chinese_multiplier, 2.0) * base_font_px
        // The first definition wider than its limit returns 2 at once. The count never exceeds 2,
        // so any text beyond two lines is clipped by clipToBounds in WordItem.
        if (TextMeasurer.measure_width(below, definition_font) > min_below_width) return 2
    }
    return 1
}

/** Vertical offset that centers the trailing accessory on the learning-text line,
 *  shifted down past the pronunciation slot when the row has one. */
private fun accessory_center_offset(has_above: Boolean, settings: WordDisplaySettings, base_font_px: Double): Double {
    val learning_slot = font_line_height(base_font_px * settings.font_size_learning_em)
    val pronunciation_offset = if (has_above) font_line_height(base_font_px * settings.font_size_pronunciation_em) else 0.0
    // base_font_px / 16.0 * 32.0 equals 2 × base_font_px. With base 16, a learning slot of 40 and
    // no pronunciation slot, the offset is (40 − 32) / 2 = 4 px. A negative result moves the
    // accessory up.
    return pronunciation_offset + (learning_slot - base_font_px / 16.0 * 32.0) / 2.0
}

/**
 * The lock is needed because the cache is a plain top-level HashMap. getOrPut measures each
 * distinct size once. Heights come from a new TextPaint's default font metrics (descent minus the
 * negative ascent), not from the Compose text style.
 */
private fun font_line_height(size_px: Double): Double = synchronized(line_height_cache) {
    line_height_cache.getOrPut(size_px) {
        val p = TextPaint().also { it.textSize = size_px.toFloat() }
        val m = p.fontMetrics
        (m.descent - m.ascent).toDouble()
    }
}

@Composable
private fun WordItem(
    word: PreparedWord,
    column_width: Double?,
    has_above: Boolean,
    has_below: Boolean,
    below_lines: Int,
    suppress_leading_whitespace: Boolean,
    opacity: Double,
    settings: WordDisplaySettings,
    base_font_px: Double,
    text_color: Color?,
    density: Density,
) {
    // Break words draw nothing, not even their whitespace.
    if (word.is_break) return

    // Leading whitespace is drawn as its own text at the base font size, so the gap between words
    // does not scale with the learning em.
    val leading = word.text.takeWhile { it.isWhitespace() }
    val text = word.text.drop(leading.length)

    if (leading.isNotEmpty() && !suppress_leading_whitespace) {
        BasicText(
            text = leading,
            style = TextStyle(fontSize = with(density) { base_font_px.toFloat().toSp() }),
        )
    }

    // Words made only of whitespace render just that spacing.
    if (text.isEmpty()) return

    val learning_size = base_font_px * settings.font_size_learning_em
    val above_size = base_font_px * settings.font_size_pronunciation_em
    val below_size = base_font_px * settings.font_size_definition_em
    // below_lines of 2 doubles the slot, and 1 px is added. For example, a 19 px line height with
    // 2 lines gives 39 px.
    val below_slot = font_line_height(below_size) * below_lines + 1.0
    val chinese_multiplier = if (word.script == WordScript.zh) 2.0 else 1.0
    // This uses the same formula as row_below_lines. It caps the definition's width, so a wider
    // definition wraps into the second line that the row reserved.
    val min_below_width = maxOf(text.length * settings.font_size_learning_em * chinese_multiplier, 2.0) * base_font_px

    // Animates changes of the highlight opacity.
    val alpha by animateFloatAsState(
        targetValue = opacity.toFloat(),
        animationSpec = tween(500),
        label = "word_opacity",
    )

    // The English side padding of 0.2 × base is applied outside the fixed width, so it adds to
    // column_width + 0.5 rather than eating into it.
    val item_modifier = Modifier
        .padding(horizontal = if (word.script == WordScript.en) with(density) { (0.2 * base_font_px).toFloat().toDp() } else 0.dp)
        .let { m ->
            if (column_width != null) m.width(with(density) { (column_width + 0.5).toFloat().toDp() }) else m
        }
        .padding(bottom = 2.dp)
        .let { m ->
            val key = word.click_key ?: return@let m
            val on_click = remember(key) {
                {
                    Haptics.tap()
                    FocusedWordModel.shared.set_word(key)
                }
            }
            // A press gives haptic feedback and then makes this key the focused word in
            // FocusedWordModel.shared.
            m.press_button(on_click = on_click)
        }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = item_modifier,
    ) {
        // has_above belongs to the row, so every word reserves the reading slot even if its own
        // above is null. This keeps the learning text on one line across the row.
        if (has_above) {
            Box(
                modifier = Modifier.height(with(density) { font_line_height(above_size).toFloat().toDp() }),
                contentAlignment = Alignment.BottomCenter,
            ) {
                word.above?.let { above ->
                    val tones = parse_tone_numbers(above)
                    // When the reading parses as tone numbers, it is drawn as tone markers instead
                    // of text.
                    if (tones != null) {
                        ToneMarkersView(tones, above_size, density)
                    } else {
                        BasicText(
                            text = above,
                            style = TextStyle(color = Theme.colors.color_secondary, fontSize = with(density) { above_size.toFloat().toSp() }),
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
        }

        // The highlight alpha fades only the learning text, not the reading or the definition.
        // Names get an underline.
        BasicText(
            text = text,
            style = TextStyle(
                color = text_color ?: Theme.colors.color,
                fontSize = with(density) { learning_size.toFloat().toSp() },
                textDecoration = if (word.is_name) TextDecoration.Underline else TextDecoration.None,
            ),
            modifier = Modifier
                .alpha(alpha)
                .padding(bottom = 2.dp),
            maxLines = 1,
            softWrap = false,
        )

        // The fixed height plus clipToBounds hides any definition lines beyond the slot computed
        // from below_lines.
        if (has_below) {
            Box(
                modifier = Modifier
                    .height(with(density) { below_slot.toFloat().toDp() })
                    .clipToBounds(),
                contentAlignment = Alignment.TopCenter,
            ) {
                word.below?.let { below ->
                    BasicText(
                        text = below.replace("(", "").replace(")", ""),
                        style = TextStyle(color = Theme.colors.color_secondary, fontSize = with(density) { below_size.toFloat().toSp() }, textAlign = TextAlign.Center),
                        modifier = Modifier.widthIn(max = with(density) { min_below_width.toFloat().toDp() }),
                    )
                }
            }
        }
    }
}

/** Draws tone marks 1–5 as strokes on a 24×24 grid scaled to size_px. */
@Composable
fun ToneMarkersView(tones: List<Int>, size_px: Double, density: Density) {
    // Each tone is drawn in its own square with sides of size_px, laid side by side.
    val size = with(density) { size_px.toFloat().toDp() }
    val ink = Theme.colors.color_secondary
    Row(verticalAlignment = Alignment.Top) {
        tones.forEach { tone ->
            Canvas(modifier = Modifier.size(size)) {
                // s maps the 24-unit grid to pixels; a 48 px square gives s = 2 and 10 px strokes.
                // Tone values outside 1–5 leave an empty square.
                val s = this.size.width / 24f
                val pt = { x: Float, y: Float -> Offset(x * s, y * s) }
                when (tone) {
                    // Tone 1 is a horizontal stroke across the middle.
                    1 -> drawLine(ink, pt(3f, 12f), pt(21f, 12f), strokeWidth = 5f * s, cap = StrokeCap.Round)
                    // Tone 2 is a stroke rising from lower left to upper right.
                    2 -> drawLine(ink, pt(6f, 18f), pt(18f, 6f), strokeWidth = 5f * s, cap = StrokeCap.Round)
                    // Tone 3 is a V-shaped path drawn with round joins.
                    3 -> {
                        val path = Path().apply {
                            moveTo(3f * s, 7f * s); lineTo(12f * s, 18f * s); lineTo(21f * s, 7f * s)
                        }
                        drawPath(
                            path, ink,
                            style = androidx.compose.ui.graphics.drawscope.Stroke(
                                width = 5f * s, cap = StrokeCap.Round, join = androidx.compose.ui.graphics.StrokeJoin.Round,
                            ),
                        )
                    }
                    // Tone 4 is a stroke falling from upper left to lower right.
                    4 -> drawLine(ink, pt(6f, 6f), pt(18f, 18f), strokeWidth = 5f * s, cap = StrokeCap.Round)
                    // Tone 5 is a filled dot in the center.
                    5 -> drawCircle(
                        color = ink,
                        radius = 4f * s,
                        center = pt(12f, 12f),
                    )
                }
            }
        }
    }
}

/** Picks the learning-language text of the line, prepares its words and, unless the words are
 *  the user's own or the width is unknown, computes the row layout. */
fun resolve_chat_line(
    line: Map<String, Any?>,
    learning: String,
    mother: String?,
    container_width_px: Double,
    base_font_px: Double,
    settings: WordDisplaySettings,
    my_own_words: Boolean,
    dictionaries: Dictionaries,
    vocab_lookups: () -> VocabStatusLookups,
): ResolvedChatLine {
    // The segmenter hands default_segment the dictionaries' jieba_cut as its cutter for each
    // locale's text.
    val prepared = prepare_line(line, segment = { text: String, locale: String ->
        default_segment(text, locale) { dictionaries.jieba_cut(it) }
    }).prepared

    // Exact locale, then same language prefix, then any non-mother locale, then anything.
    val data = prepared.locales[learning]
        ?: prepared.locales.entries.firstOrNull { it.key.startsWith(learning.take(2)) }?.value
        ?: prepared.locales.entries.firstOrNull { it.key != mother }?.value
        ?: prepared.locales.values.firstOrNull()
    // The translation needs an exact mother-locale key. Example: with learning "zh-CN", mother
    // "en" and locales zh-TW and en, there is no exact match, the "zh" prefix picks zh-TW, and en
    // becomes the translation.
    val translation = if (mother != null) prepared.locales[mother]?.text else null

    // The last fallback takes any locale, so data is null only when the line has no locales. Even
    // then the translation may still exist.
    if (data == null) return ResolvedChatLine(translation = translation)

    // Only a Chinese mother language selects a script: zh-TW gives traditional, any other zh
    // locale gives simplified, and all others give null.
    val script = if (mother == "zh-TW") {
        MotherScript.traditional
    } else if (mother != null && mother.startsWith("zh")) {
        MotherScript.simplified
    } else {
        null
    }
    val chat_words = prepare_words(
        PrepareWordsArgs(
            data.words,
            learning,
            script,
            ZhDictionaryAdapter(dictionaries),
            EnDictionaryAdapter(dictionaries),
            vocab_lookups(),
            settings.prep,
            my_own_words,
            mother,
        )
    )

    // A layout is computed only for other speakers' words when the container width is positive.
    // Otherwise the caller receives plain text and no prepared words.
    if (!my_own_words && !(container_width_px <= 0.0)) {
        // A single zh-script word switches the whole layout into its Chinese mode.
        val has_zh = chat_words.words.any { it.script == WordScript.zh }
        val layout_words = chat_words.words.map { LayoutWord(it.text, it.above, it.below, it.is_break, it.script) }
        val layout_settings = LineLayoutSettings(
            settings.font_size_learning_em,
            settings.font_size_pronunciation_em,
            settings.font_size_definition_em,
        )
        val layout = compute_line_layout(
            ComputeLineLayoutArgs(
                layout_words,
                container_width_px,
                base_font_px,
                settings = layout_settings,
                learning_zh = has_zh,
                measure_width = { text: String, font: LayoutFont -> TextMeasurer.measure_width(text, font) },
            )
        )
        // Plain text is passed here as well, so ChatLineView can fall back to it when the layout
        // yields no rows.
        return ResolvedChatLine(chat_words, layout, data.text, translation)
    }
    return ResolvedChatLine(plain_text = data.text, translation = translation)
}
