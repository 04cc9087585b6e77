/*
 * Draws the word-review screen: a header, a tappable stats line with a sparkline, a stack of word
 * cards, action buttons and a row that opens browsing. WordsDeckView loads the model once and then
 * renders everything from model.deck. The first deck item is the top card, which autoplay, the tap
 * gesture and every action button act on. The top card's drag gesture goes to
 * WordsDeckViewDragHandler, which is given the same flying state and fly_drag animatable that
 * deckStackFly sets and animates. DeckStack draws the flying card above the stack, so a swiped
 * card can leave the screen while the next card takes the top. The stats line plots
 * cumulative_growth through Sparkline.
 */
package education.poly.tutor.words

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.dictionary.Dictionaries
import education.poly.tutor.dictionary.parse_en_long_def
import education.poly.tutor.dictionary.parse_zh_long_def
import education.poly.tutor.press_button
import education.poly.tutor.settings.SettingsStore
import education.poly.tutor.textlayout.WordStatus
import education.poly.tutor.word.FocusedWordModel
import education.poly.tutor.word.FocusedWordTheme
import education.poly.tutor.word.WordAudio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Swipeable deck of words to review. The top card's word audio
 * autoplays when the autoplay setting is on.
 */
@Composable
fun WordsDeckView(
    model: WordsModel,
    on_back: () -> Unit,
    open_dashboard: () -> Unit,
    open_browse: () -> Unit,
) {
    // This flag chooses the dictionary and the audio resolver, the word's font size, and whether
    // the pronunciation and tone buttons appear.
    val is_zh = model.language == "zh"
    val ctx = LocalContext.current

    // Keyed on Unit, so it runs once while the screen stays composed. Autoplay is tried only after
    // load() returns, using whatever deck load left behind.
    LaunchedEffect(Unit) {
        model.load()
        autoplayTopWord(ctx, model, is_zh)
    }

    // When a mark or swipe changes the first deck word, this key changes and the effect runs
    // again, so the new top card can autoplay. An empty deck gives null, and autoplayTopWord then
    // returns early.
    val top_word = model.deck.firstOrNull()?.word
    LaunchedEffect(top_word) { autoplayTopWord(ctx, model, is_zh) }

    // The header stays fixed, and only the body column below it scrolls.
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.colors.background)
            .statusBarsPadding(),
    ) {
        // Header
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The back link uses a plain clickable with no haptic, unlike the search icon and the
            // browse row.
            BasicText(
                I18n.t("back"),
                modifier = Modifier.align(Alignment.CenterStart)
                    .clickable { on_back() }
                    .padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            BasicText(
                I18n.t("words"),
                style = TextStyle(
                    color = Theme.colors.color,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                ),
                modifier = Modifier.align(Alignment.Center),
            )
            Image(
                imageVector = TutorIcons.search,
                contentDescription = "words_search",
                colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(34.dp)
                    .clickable { Haptics.tap(); open_browse() }
                    .padding(7.dp),
            )
        }

        // weight(1f) gives the scrolling body all the height left under the header.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            Statline(
                model = model,
                open_dashboard = open_dashboard,
                modifier = Modifier.padding(horizontal = 20.dp).padding(top = 6.dp),
            )

            DeckStack(model, is_zh, modifier = Modifier.padding(horizontal = 24.dp).padding(top = 18.dp))

            ActionsRow(
                model = model,
                is_zh = is_zh,
                modifier = Modifier.padding(horizontal = 28.dp).padding(top = 18.dp),
            )

            BasicText(
                I18n.t("deck_hint"),
                style = TextStyle(
                    color = Theme.colors.color_secondary,
                    fontSize = 11.5.sp,
                    textAlign = TextAlign.Center,
                ),
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            )

            // The remaining-count pill shows only for a positive count.
            if (model.remaining > 0) {
                Box(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        I18n.t("words_remaining", mapOf("count" to model.remaining.toString())),
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Theme.colors.surface)
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        style = TextStyle(
                            color = Theme.colors.color_secondary,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                }
            }

            // Browse-all entry row.
            BrowseRow(
                open_browse = open_browse,
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 18.dp),
            )
            // This empty space adds scroll room below the browse row.
            Spacer(Modifier.height(170.dp))
        }
    }
}

/**
 * The autoplay setting is read again on every call, so a change takes effect at the next top-card
 * change. Nothing plays when the setting is off, the deck is empty, or the resolver finds no
 * source.
 */
private fun autoplayTopWord(ctx: Context, model: WordsModel, is_zh: Boolean) {
    val autoplay = SettingsStore.shared(ctx).settings.word.autoplay_audio
    if (!autoplay) return
    val top = model.deck.firstOrNull() ?: return
    val audio = WordAudio.shared(ctx)
    // Chinese words go through resolve_zh, and all others go through resolve.
    val src = if (is_zh) audio.resolve_zh(top.word) else audio.resolve(top.word)
    if (src != null) audio.play(src)
}

@Composable
private fun Statline(
    model: WordsModel,
    open_dashboard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The series is rebuilt from model.growth and the known count on each recomposition.
    val cum = cumulative_growth(model)
    // The whole row is one click target, so tapping the count, the badge or the sparkline opens
    // the dashboard.
    Row(
        modifier
            .fillMaxWidth()
            .clickable { Haptics.tap(); open_dashboard() },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            BasicText(
                model.counts.known.toString(),
                style = TextStyle(
                    color = Theme.colors.color,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black,
                ),
            )
            BasicText(
                I18n.t("words_known_label"),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 11.5.sp),
            )
        }
        // The "today" badge shows only when at least one word was encountered today.
        if (model.counts.today_encountered > 0) {
            BasicText(
                I18n.t("today_plus", mapOf("count" to model.counts.today_encountered.toString())),
                modifier = Modifier
                    .clip(CircleShape)
                    .background(FocusedWordTheme.brand_green.copy(alpha = 0.12f))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                style = TextStyle(
                    color = FocusedWordTheme.brand_green,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // The spacer pushes the sparkline to the row's trailing edge.
        Spacer(Modifier.weight(1f))
        Sparkline(cum, modifier = Modifier.width(92.dp).height(30.dp))
    }
}

@Composable
private fun DeckStack(
    model: WordsModel,
    is_zh: Boolean,
    modifier: Modifier = Modifier,
) {
    // The scope belongs to this composable's composition, and fly animations started from gesture
    // callbacks run in it.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // The screen width in pixels sets how far deckStackFly sends a card.
    val screen_width_px = with(density) { configuration.screenWidthDp.dp.toPx() }
    // The 110dp swipe distance becomes pixels here, because drag offsets are measured in pixels.
    val swipe_threshold = with(density) { 110.dp.toPx() }

    val top_word = model.deck.firstOrNull()?.word

    // Drag offset of the top card; starts fresh for every new top word.
    val top_drag = remember(top_word) { Animatable(0f) }

    // The card being flown off screen after a swipe, with its own offset.
    val flying = remember { mutableStateOf<WordsModel.DeckItem?>(null) }
    // This animatable is not keyed and is reused by every flight. deckStackFly snaps it to the
    // release offset before each animation.
    val fly_drag = remember { Animatable(0f) }

    Box(
        modifier
            .fillMaxWidth()
            .height(330.dp),
    ) {
        // With an empty deck, EmptyCard takes the place of the stack, and a card still in flight
        // is drawn over it.
        if (model.deck.isEmpty()) {
            EmptyCard(model)
        } else {
            // Back-to-front so the top card (index 0) is drawn last,
            // on top of the others.
            for ((index, item) in model.deck.withIndex().toList().asReversed()) {
                if (index == 0) {
                    // Rotation is the drag in pixels divided by 18dp in pixels. At density 2, 18dp
                    // is 36px, so a 180px drag tilts the card 5 degrees. The flying card uses the
                    // same formula, so a released card keeps its tilt once fly_drag starts from
                    // the same offset.
                    val modifier_for_top = Modifier
                        .offset {
                            // The drag moves the card only horizontally, and y stays 0.
                            IntOffset(top_drag.value.roundToInt(), 0)
                        }
                        .rotate(degrees = top_drag.value / with(density) { 18.dp.toPx() })
                        // Keyed on the word, so the detector restarts for each new top card and
                        // its callbacks capture the current item rather than the one just marked.
                        // A right swipe marks the word known, a left swipe skips it for today.
                        .pointerInput(
                            item.word,
                            WordsDeckViewDragHandler(
                                top_drag, swipe_threshold, item, model, scope, flying, fly_drag, screen_width_px,
                            ),
                        )
                        .pointerInput(item.word) {
                            // A tap on the top card gives haptic feedback and hands the word to
                            // the shared FocusedWordModel.
                            detectTapGestures(onTap = {
                                Haptics.tap()
                                FocusedWordModel.shared.set_word(item.word)
                            })
                        }
                    DeckCard(item, is_zh, modifier = modifier_for_top)
                } else {
                    // Deeper cards shrink by 4% and rise 10dp per level. Depth 1 is scaled 0.96
                    // and raised 10dp, and depth 2 is scaled 0.92 and raised 20dp. The result is a
                    // fanned stack peeking above the top card.
                    val depth = index
                    DeckCard(
                        item = item,
                        is_zh = is_zh,
                        depth = depth,
                        modifier = Modifier
                            .scale(1f - depth * 0.04f)
                            .offset(y = ((-10) * depth).dp),
                    )
                }
            }
        }
        // The flying card is the last child of the Box, so it is drawn above both the stack and
        // the empty card.
        val flying_item = flying.value
        if (flying_item != null) {
            DeckCard(
                item = flying_item,
                is_zh = is_zh,
                modifier = Modifier
                    .offset { IntOffset(fly_drag.value.roundToInt(), 0) }
                    .rotate(degrees = fly_drag.value / with(density) { 18.dp.toPx() }),
            )
        }
    }
}

/** Flies a swiped card off screen from where the finger let go. */
internal fun deckStackFly(
    scope: CoroutineScope,
    flying: MutableState<WordsModel.DeckItem?>,
    fly_drag: Animatable<Float, AnimationVector1D>,
    screen_width_px: Float,
    item: WordsModel.DeckItem,
    direction: Float,
    start: Float,
) {
    // flying is set before the coroutine launches, so the card is in state before its animation
    // begins.
    Haptics.tap()
    flying.value = item
    scope.launch {
        // Snapping to the release offset puts the flying card exactly where the top card was
        // dropped, so it does not jump.
        fly_drag.snapTo(start)
        // The target is direction times the screen width times 1.1, which places the card past the
        // edge. With a 1080px width and direction 1, the card travels to 1188px over 220ms.
        fly_drag.animateTo(
            direction * screen_width_px * 1.1f,
            animationSpec = tween(220),
        )
        // The flying state is cleared only if it still holds this card's word. If it now holds a
        // different item, that item stays.
        if (flying.value?.word == item.word) {
            flying.value = null
            // The offset goes back to 0 once the flight is cleared.
            fly_drag.snapTo(0f)
        }
    }
}

@Composable
private fun EmptyCard(model: WordsModel) {
    Column(
        Modifier
            .fillMaxWidth()
            .height(330.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Theme.colors.surface),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Until the model has loaded, only an ellipsis shows. After loading, an empty deck shows
        // the done title and its body text.
        BasicText(
            if (model.loaded) I18n.t("deck_done") else "…",
            style = TextStyle(
                color = Theme.colors.color,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        if (model.loaded) {
            BasicText(
                I18n.t("deck_done_body"),
                modifier = Modifier.padding(top = 8.dp, start = 24.dp, end = 24.dp),
                style = TextStyle(
                    color = Theme.colors.color_secondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                ),
            )
        }
    }
}

@Composable
private fun DeckCard(
    item: WordsModel.DeckItem,
    is_zh: Boolean,
    depth: Int = 0,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Each card remembers the shared Dictionaries instance once.
    val dicts = remember { Dictionaries.shared(ctx) }
    // The dictionary version is collected as state. When it changes, the cached lookups keyed on
    // it run again.
    val dict_version by dicts.version.collectAsState()

    val word = item.word
    // At most one of the two lookups runs, chosen by is_zh. The other entry stays null.
    val entry_zh = remember(word, dict_version, is_zh) {
        if (is_zh) dicts.zh_look_up_cached(word) else null
    }
    val entry_en = remember(word, dict_version, is_zh) {
        if (is_zh) null else dicts.en_look_up_cached(word)
    }
    val pinyin = entry_zh?.entry?.pinyin
    // For Chinese, short_english is used if present, or else the senses of the first parsed long
    // definition joined with "; ". For other languages, the first parsed definition's senses are
    // joined with the full-width "；", so ["a","b"] becomes "a；b". A null meaning hides the meaning
    // line.
    val meaning: String? = if (is_zh) {
        val e = entry_zh?.entry
        e?.short_english
            ?: parse_zh_long_def(e?.long_english).firstOrNull()?.senses?.joinToString("; ")
    } else {
        val raw = entry_en?.entry?.long_simplified
        parse_en_long_def(raw).firstOrNull()?.senses?.joinToString("；")
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(330.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Theme.colors.surface)
            .border(1.dp, Theme.colors.border_color, RoundedCornerShape(22.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The view count always shows, in the top-right corner of the card.
            BasicText(
                I18n.t("seen_n_times", mapOf("count" to item.views.toString())),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
            )
        }

        // This spacer and the one after the word block share the free height equally, which
        // centres the word block vertically.
        Spacer(Modifier.weight(1f))

        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (pinyin != null) {
                BasicText(
                    pinyin,
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        color = Theme.colors.color_secondary,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
            // The word is limited to one line and is larger for Chinese, at 44sp against 34sp.
            BasicText(
                word,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 1,
                style = TextStyle(
                    color = Theme.colors.color,
                    fontSize = if (is_zh) 44.sp else 34.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
            )
            if (meaning != null) {
                BasicText(
                    meaning,
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 2,
                    style = TextStyle(
                        color = Theme.colors.color_secondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }

        Spacer(Modifier.weight(1f))

        // The context area keeps a fixed 60dp height whether or not a snippet shows, so the word
        // block sits at the same height on every card.
        Box(
            Modifier
                .fillMaxWidth()
                .height(60.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Skip the context block for cards in the background stack
            // — only the top card shows the chat snippet.
            val ctx_snippet = item.context
            if (depth == 0 && ctx_snippet != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    BasicText(
                        contextAttributed(ctx_snippet, word, Theme.colors.primary),
                        style = TextStyle(
                            color = Theme.colors.color,
                            fontSize = 13.5.sp,
                            textAlign = TextAlign.Center,
                        ),
                        maxLines = 3,
                    )
                    BasicText(
                        I18n.t("from_recent_chat"),
                        modifier = Modifier.padding(top = 3.dp),
                        style = TextStyle(
                            color = Theme.colors.color_secondary,
                            fontSize = 11.sp,
                        ),
                    )
                }
            }
        }
    }
}

/// Build an AnnotatedString of `context` wrapped in quotation marks,
/// with the first occurrence of `term` colored and underlined.
private fun contextAttributed(
    context: String,
    term: String,
    primary: Color,
): AnnotatedString {
    val full = "“$context”"
    val builder = AnnotatedString.Builder(full)
    val range_start = full.indexOf(term)
    if (range_start >= 0) {
        builder.addStyle(
            SpanStyle(
                color = primary,
                textDecoration = TextDecoration.Underline,
            ),
            range_start,
            range_start + term.length,
        )
    }
    return builder.toAnnotatedString()
}

@Composable
private fun ActionsRow(
    model: WordsModel,
    is_zh: Boolean,
    modifier: Modifier = Modifier,
) {
    // An empty deck dims the row to 35% and disables every button.
    val empty = model.deck.isEmpty()
    Row(
        modifier
            .fillMaxWidth()
            .alpha(if (empty) 0.35f else 1f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        ActionButton(
            icon = TutorIcons.eye_off,
            label = I18n.t("ignore_label"),
            tint = Theme.colors.color_secondary,
            enabled = !empty,
            modifier = Modifier.weight(1f),
        ) {
            // Each action reads the first deck item when clicked, so it marks whichever card is on
            // top at that moment.
            model.deck.firstOrNull()?.let { model.mark(it.word, WordStatus.ignore) }
        }
        // Pronunciation and tone buttons appear only for Chinese, so the row holds two or four
        // buttons of equal weight.
        if (is_zh) {
            ActionButton(
                icon = TutorIcons.volume,
                label = I18n.t("practice_pronunciation"),
                tint = Theme.colors.primary,
                enabled = !empty,
                modifier = Modifier.weight(1f),
            ) {
                model.deck.firstOrNull()?.let { model.mark(it.word, WordStatus.pronunciation) }
            }
            ActionButton(
                icon = TutorIcons.music_note,
                label = I18n.t("practice_tone"),
                tint = FocusedWordTheme.brand_gold,
                enabled = !empty,
                modifier = Modifier.weight(1f),
            ) {
                model.deck.firstOrNull()?.let { model.mark(it.word, WordStatus.tone) }
            }
        }
        ActionButton(
            icon = TutorIcons.check,
            label = I18n.t("known_short"),
            tint = FocusedWordTheme.brand_green,
            big = true,
            enabled = !empty,
            modifier = Modifier.weight(1f),
        ) {
            // The check button is the big variant and marks the top word known.
            model.deck.firstOrNull()?.let { model.mark(it.word, WordStatus.known) }
        }
    }
}

@Composable
private fun ActionButton(
    icon: ImageVector,
    label: String,
    tint: Color,
    big: Boolean = false,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    action: () -> Unit,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The big variant uses a 62dp circle with a 26dp icon, and the normal one uses 50dp with
        // 20dp.
        Box(
            Modifier
                .size(if (big) 62.dp else 50.dp)
                .clip(CircleShape)
                .background(Theme.colors.surface)
                .border(1.dp, Theme.colors.border_color, CircleShape)
                .press_button(enabled) { Haptics.tap(); action() },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                imageVector = icon,
                contentDescription = label,
                colorFilter = ColorFilter.tint(tint),
                modifier = Modifier.size(if (big) 26.dp else 20.dp),
            )
        }
        BasicText(
            label,
            modifier = Modifier.padding(top = 5.dp),
            style = TextStyle(
                color = Theme.colors.color_secondary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

@Composable
private fun BrowseRow(open_browse: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.colors.surface)
            .clickable { Haptics.tap(); open_browse() }
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons here are decorative, so they have no content description and the "all words"
        // text is what is read out.
        Image(
            imageVector = TutorIcons.menu_lines,
            contentDescription = null,
            colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
            modifier = Modifier.size(18.dp),
        )
        BasicText(
            I18n.t("all_words"),
            style = TextStyle(
                color = Theme.colors.color,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
        Spacer(Modifier.weight(1f))
        Image(
            imageVector = TutorIcons.chevron_right,
            contentDescription = null,
            colorFilter = ColorFilter.tint(Theme.colors.color_secondary),
            modifier = Modifier.size(16.dp),
        )
    }
}

/** Running total of known words per growth day, starting from the words known before the first day. */
fun cumulative_growth(model: WordsModel): List<Double> {
    // The series ends at the current known count. The baseline is the known count minus the words
    // gained in the window, floored at 0. With 50 known and daily counts [3, 0, 2], the baseline
    // is 45 and the result is [48, 48, 50]. An empty growth list gives an empty series.
    val days = model.growth
    val total_in_window = days.sumOf { it.count }
    var running = Math.max(model.counts.known - total_in_window, 0).toDouble()
    // running is captured and updated by the map lambda, so each element holds the total after
    // that day.
    return days.map { d -> running += d.count.toDouble(); running }
}

/** Small line sparkline of `values`, drawn in the brand green. */
@Composable
fun Sparkline(values: List<Double>, modifier: Modifier = Modifier) {
    val brand_green = FocusedWordTheme.brand_green
    Canvas(modifier) {
        // Fewer than two points cannot make a line, so nothing is drawn.
        if (values.size < 2) return@Canvas
        val lo = values.minOrNull() ?: 0.0
        val hi = values.maxOrNull() ?: 0.0
        // A minimum range of 1 avoids division by zero. A flat series then sits at the lowest
        // level, 93% of the height.
        val range = max(hi - lo, 1.0)
        val path = Path()
        // x spreads the points evenly from 0 to the full width. y maps lo to 93% of the height and
        // hi to 7%. For [45, 50] the range is 5, so 45 is drawn at 0.93h and 50 at 0.07h.
        values.forEachIndexed { i, v ->
            val x = size.width * i / (values.size - 1)
            // Inset 7% top/bottom so the curve doesn't touch the rails.
            val y = (size.height * (1.0 - (v - lo) / range) * 0.86f + size.height * 0.07f).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The stroke is 2dp wide with round caps and joins, so the ends and corners are smooth.
        drawPath(
            path = path,
            color = brand_green,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
