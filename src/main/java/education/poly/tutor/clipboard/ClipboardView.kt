/*
 * Shows the system clipboard as a list of sentences grouped into paragraphs, where each sentence
 * can be copied, translated or played aloud, and the whole text can be saved. ClipboardView keeps
 * all screen state in remembered MutableState holders and passes those holders to the top-level
 * suspend functions read_clipboard, translate_all, translate_line and save_as_text. Those
 * functions write whole new lists back instead of editing in place. After each write they bump a
 * revision counter that is part of every row key. Reading runs once on first composition and again
 * on refresh; translation controls appear only when the user's mother locale exists and differs
 * from the learning locale.
 */
package education.poly.tutor.clipboard

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Locales
import education.poly.tutor.Theme
import education.poly.tutor.hsl
import education.poly.tutor.press_button
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.bar.Icon
import education.poly.tutor.chat.ChatLineView
import education.poly.tutor.chat.Spinner
import education.poly.tutor.chat.SwipeRow
import education.poly.tutor.chat.SwipeRowAction
import education.poly.tutor.chat.TranslateApi
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.components.copy_to_pasteboard
import education.poly.tutor.db.AppServices
import education.poly.tutor.settings.SettingsStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen composable. Most state is held as a holder plus a delegate: the delegate is read during
 * composition, and the raw holder is handed to the suspend helpers so they can write to it from a
 * coroutine.
 */
@Composable
fun ClipboardView(on_back: () -> Unit) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val store = remember { SettingsStore.shared(ctx) }

    // Outer list is paragraphs and inner list is sentences; each sentence maps a locale code to
    // its text. The list is always replaced wholesale, so Compose sees every change.
    val paragraphs = remember { mutableStateOf<List<List<Map<String, Any>>>>(emptyList()) }
    val sentences by paragraphs
    // Revision counter, part of every row key. After three writes a row key reads like "p0_l2_r3",
    // so each read or translation recreates all rows.
    val revision = remember { mutableIntStateOf(0) }
    val tick by revision
    val has_read = remember { mutableStateOf(false) }
    val did_read by has_read
    val is_translating = remember { mutableStateOf(false) }
    val translating by is_translating
    var show_save by remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    var save_title by title
    val is_saved = remember { mutableStateOf(false) }
    val saved by is_saved
    val error = remember { mutableStateOf<String?>(null) }
    var save_error by error

    // has_mother is false when the user has no mother locale or it equals the learning one, for
    // example both "es"; that hides every translate control.
    val learning = Locales.learning_of(AuthStore.shared(ctx).user)
    val mother = AuthStore.shared(ctx).user?.mother_locale
    val has_mother = mother != null && mother != learning

    // Keyed on Unit, so this runs once each time the screen enters composition; the did_read guard
    // skips it if a read already finished.
    LaunchedEffect(Unit) {
        if (!did_read) read_clipboard(ctx, learning, paragraphs, has_read, revision)
    }

    Column(modifier = Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp)) {
            BasicText(
                text = I18n.t("back"),
                modifier = Modifier.align(Alignment.CenterStart).clickable { on_back() }.padding(8.dp),
                style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp),
            )
            BasicText(
                text = I18n.t("clipboard"),
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Save appears only when something was read; the dialog title is prefilled from
                // the first sentence on every press.
                if (sentences.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .press_button {
                                Haptics.tap()
                                save_title = default_clipboard_title(sentences, learning)
                                show_save = true
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The check icon stays until a refresh resets is_saved.
                        Icon(
                            if (saved) TutorIcons.check else TutorIcons.text_badge_plus,
                            20.dp,
                            if (saved) hsl(145.0, 63.0, 42.0) else Theme.colors.primary,
                            "clipboard_save",
                        )
                    }
                }
                if (sentences.isNotEmpty() && has_mother) {
                    Box(modifier = Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                        // While translating, a spinner replaces the button, so it cannot be
                        // pressed again; translate_all also ignores calls while the flag is set.
                        if (translating) Spinner(Theme.colors.color_secondary, 18.dp)
                        else Box(
                            modifier = Modifier
                                .size(34.dp)
                                .press_button {
                                    Haptics.tap()
                                    scope.launch { translate_all(mother, learning, is_translating, paragraphs, revision) }
                                },
                            contentAlignment = Alignment.Center,
                        ) { Icon(TutorIcons.translate, 20.dp, Theme.colors.primary, "clipboard_translate_all") }
                    }
                }
                Box(
                    modifier = Modifier.size(34.dp).press_button {
                        Haptics.tap()
                        // New content is not saved yet.
                        is_saved.value = false
                        // A refresh always reads again, even when did_read is already true.
                        scope.launch { read_clipboard(ctx, learning, paragraphs, has_read, revision) }
                    },
                    contentAlignment = Alignment.Center,
                ) { Icon(TutorIcons.arrow_clockwise, 20.dp, Theme.colors.primary, "clipboard_refresh") }
            }
        }

        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // Width left for a line: the container width minus the 16dp horizontal content padding
            // on each side.
            val full_width_px = with(density) { maxWidth.toPx() - 32.dp.toPx() }.toDouble()
            // Space reserved for the play button beside a sentence.
            val play_width_px = with(density) { 38.dp.toPx() }.toDouble()

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 150.dp),
            ) {
                // The empty message waits for did_read, so the frames before the first read show
                // nothing instead of "empty".
                if (did_read && sentences.isEmpty()) {
                    item(content = ClipboardViewItems.emptyClipboardItem)
                }
                // Row keys combine paragraph index, sentence index and tick, so they stay unique
                // across paragraphs and change after every write.
                sentences.forEachIndexed { li, line ->
                    items(line.size, key = { wi -> "p${li}_l${wi}_r$tick" }) { wi ->
                        val sentence = line[wi]
                        // Learning-locale text with "|" removed; empty when the entry is missing
                        // or not a String. This is what gets copied, played and shown.
                        val learning_text = (sentence[learning] as? String)?.replace("|", "") ?: ""
                        // The last sentence of a paragraph gets 26dp of bottom padding instead of
                        // 12dp, which makes the paragraph breaks visible.
                        val is_last = wi == line.size - 1
                        // Copy is always offered; translate is added only when a distinct mother
                        // locale exists.
                        val actions = buildList {
                            add(SwipeRowAction(TutorIcons.copy, accessibility_id = "clipboard_copy_line") { copy_to_pasteboard(ctx, learning_text) })
                            if (has_mother) {
                                add(SwipeRowAction(TutorIcons.translate, accessibility_id = "clipboard_translate_line") {
                                    // The indices are captured now; translate_line checks them
                                    // again against the list as it is when it runs.
                                    scope.launch { translate_line(mother, learning, paragraphs, revision, li, wi) }
                                })
                            }
                        }
                        Box(modifier = Modifier.padding(bottom = if (is_last) 26.dp else 12.dp)) {
                            SwipeRow(reveal_actions = actions) {
                                ChatLineView(
                                    sentence,
                                    learning,
                                    mother,
                                    if (learning_text.isEmpty()) full_width_px else full_width_px - play_width_px,
                                    store.word_display,
                                    false,
                                    trailing_accessory = if (learning_text.isEmpty()) null else { { ClipboardLinePlayButton(learning_text) } },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Save dialog. Dismissing or cancelling only hides it and keeps the edited title.
    if (show_save) Dialog(onDismissRequest = { show_save = false }) {
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Theme.colors.surface).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BasicText(
                text = I18n.t("save_as_text"),
                style = TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
            BasicText(
                text = I18n.t("save_as_text_body"),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.5.sp),
            )
            // Edits the shared title holder directly, so save_as_text reads the latest text. The
            // placeholder shows only while the field is empty.
            BasicTextField(
                value = save_title,
                onValueChange = { save_title = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Theme.colors.background)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = Theme.colors.color, fontSize = 15.sp),
                singleLine = true,
                cursorBrush = SolidColor(Theme.colors.primary),
                decorationBox = { inner ->
                    if (save_title.isEmpty()) {
                        BasicText(
                            text = I18n.t("text_title"),
                            style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp),
                        )
                    }
                    inner()
                },
            )
            Row(modifier = Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(modifier = Modifier.press_button { show_save = false }.padding(8.dp)) {
                    BasicText(
                        text = I18n.t("cancel"),
                        style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp),
                    )
                }
                Box(
                    modifier = Modifier.press_button {
                        // The dialog closes before saving. Without a mother locale, the learning
                        // locale is passed in both language slots.
                        show_save = false
                        scope.launch { save_as_text(ctx, learning, mother ?: learning, title, paragraphs, is_saved, error) }
                    }.padding(8.dp),
                ) {
                    BasicText(
                        text = I18n.t("save"),
                        style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }

    // The error dialog stays visible for as long as save_error is non-null; OK and dismiss both
    // clear it.
    save_error?.let { message ->
        Dialog(onDismissRequest = { save_error = null }) {
            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Theme.colors.surface).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                BasicText(
                    text = I18n.t("save_failed"),
                    style = TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                )
                BasicText(
                    text = message,
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 14.sp),
                )
                Box(modifier = Modifier.align(Alignment.End).press_button { save_error = null }.padding(8.dp)) {
                    BasicText(text = "OK", style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp))
                }
            }
        }
    }
}

/**
 * Reads the primary clip, splits it into paragraphs and publishes it through the given holders.
 */
suspend fun read_clipboard(
    ctx: Context,
    learning: String,
    paragraphs: MutableState<List<List<Map<String, Any>>>>,
    has_read: MutableState<Boolean>,
    revision: MutableIntState,
) {
    var sentences by paragraphs
    var did_read by has_read
    var tick by revision
    val act = ctx.find_activity()
    // Counts milliseconds waited: 20 polls of 50 ms reach the cap. When no activity is found, the
    // clipboard is read at once.
    var waited = 0
    // Wait up to a second for the activity to gain window focus before reading the clipboard.
    while (act != null && !act.hasWindowFocus() && waited < 1000) {
        delay(50)
        waited += 50
    }
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the first clip item is used. A missing clip or item, or null text, becomes an empty
    // string, which renders as the empty state.
    val text = cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString() ?: ""
    sentences = parse_clipboard_to_lines(text, learning)
    // did_read is set before tick changes, so the empty message can render once an empty result is
    // published.
    did_read = true
    tick++
}

/**
 * Fills in missing mother-locale translations for every sentence and publishes them together in
 * one write.
 */
suspend fun translate_all(
    mother: String,
    learning: String,
    is_translating: MutableState<Boolean>,
    paragraphs: MutableState<List<List<Map<String, Any>>>>,
    revision: MutableIntState,
) {
    var translating by is_translating
    var sentences by paragraphs
    var tick by revision
    // Returns when translation is pointless or already running. The flag is set before the first
    // suspension point, so it also blocks other calls.
    if (mother == learning || translating) return
    translating = true
    try {
        // Copies the lists and turns each map into a mutable one. Translations fill in the copy
        // while the UI keeps showing the old list.
        val snapshot = sentences.map { line -> line.map { it.toMutableMap() }.toMutableList() }
        for (line in snapshot) for (sentence in line) {
            // Skips sentences that already have a translation, or have no learning text, or have
            // text that is empty after stripping.
            if (sentence[mother] != null) continue
            val learning_text = (sentence[learning] as? String)?.replace("|", "") ?: continue
            if (learning_text.isEmpty()) continue
            // A null result leaves that sentence untranslated. If translate throws, nothing is
            // published and the finally block still clears the flag.
            TranslateApi.translate(learning_text, learning, mother)?.let { sentence[mother] = it }
        }
        sentences = snapshot
        tick++
    } finally {
        translating = false
    }
}

/**
 * Translates one sentence at paragraph li and sentence position wi.
 */
suspend fun translate_line(
    mother: String,
    learning: String,
    paragraphs: MutableState<List<List<Map<String, Any>>>>,
    revision: MutableIntState,
    li: Int,
    wi: Int,
) {
    var sentences by paragraphs
    var tick by revision
    if (mother == learning) return
    // The indices may be stale after a refresh; out-of-range positions just return.
    val sentence = sentences.getOrNull(li)?.getOrNull(wi) ?: return
    // An existing translation is kept, and the API is not called again.
    if (sentence[mother] != null) return
    val learning_text = (sentence[learning] as? String)?.replace("|", "") ?: return
    if (learning_text.isEmpty()) return
    val t = TranslateApi.translate(learning_text, learning, mother) ?: return
    // Builds new lists in which only the target map is replaced, by a copy with the mother entry
    // added. For li=1, wi=2, every other paragraph and sentence keeps its original object.
    sentences = sentences.mapIndexed { pi, line ->
        if (pi == li) line.mapIndexed { si, s -> if (si == wi) s + (mother to t) else s } else line
    }
    tick++
}

/**
 * Saves the current sentences as a text titled with the trimmed dialog title. It reports the
 * outcome through is_saved or error.
 */
suspend fun save_as_text(
    ctx: Context,
    learning: String,
    mother: String,
    title: MutableState<String>,
    paragraphs: MutableState<List<List<Map<String, Any>>>>,
    is_saved: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val save_title by title
    val sentences by paragraphs
    var saved by is_saved
    var save_error by error
    val trimmed = save_title.trim()
    // A blank title returns without saving and without any error. The dialog is already closed at
    // that point.
    if (trimmed.isEmpty()) return
    try {
        val texts = AppServices.shared(ctx).texts
        // The paragraph structure is flattened into one chunk list, with markers where paragraphs
        // break.
        val chunks = flatten_lines_with_paragraph_markers(sentences)
        // Without a mother locale, the caller passes the learning locale as the second language.
        texts.create_text_with_chapter(trimmed, chunks, learning, mother)
        // Turns the header icon into the check mark.
        saved = true
        Haptics.tap()
    } catch (e: Exception) {
        // Any exception is shown in the error dialog, falling back to "save failed" when it has no
        // message.
        save_error = e.message ?: "save failed"
    }
}

/**
 * Default title: the first 20 characters of the first sentence's raw learning-locale value. For
 * example, a 35-character sentence yields its first 20 characters; no sentence, or a non-String
 * value, yields "".
 */
private fun default_clipboard_title(sentences: List<List<Map<String, Any>>>, learning: String): String {
    val first = sentences.firstOrNull()?.firstOrNull()?.get(learning) as? String ?: ""
    return first.take(20)
}

/**
 * Play/pause control for one line. Its state comes from comparing this line's key with
 * ClipboardAudio's current playing and loading keys.
 */
@Composable
private fun ClipboardLinePlayButton(text: String) {
    val ctx = LocalContext.current
    val store = remember { SettingsStore.shared(ctx) }
    val learning = Locales.learning_of(AuthStore.shared(ctx).user)
    // The key uses the trimmed text, the resolved voice and the speech rate. Changing voice or
    // rate therefore gives a key that no longer matches the playing one.
    val key = ClipboardAudio.cache_key(text.trim(), store.resolve_tts_voice(learning), store.settings.tts.speech_rate)
    val playing = ClipboardAudio.playing_key == key
    val loading = ClipboardAudio.loading_key == key
    Box(
        modifier = Modifier
            .size(32.dp)
            .press_button {
                Haptics.tap()
                // The untrimmed text is passed; only the key computation trims it.
                ClipboardAudio.toggle(ctx, text)
            }
            .clip(CircleShape)
            .background(Theme.colors.surface),
        contentAlignment = Alignment.Center,
    ) {
        // Loading takes priority over playing in what is shown.
        if (loading) Spinner(Theme.colors.color_secondary, 14.dp)
        else Icon(if (playing) TutorIcons.pause else TutorIcons.play, 14.dp, Theme.colors.color_secondary, "clipboard_play_line")
    }
}

/**
 * Unwraps ContextWrapper layers through baseContext until it reaches an Activity. It returns null
 * when the chain ends at a context that is neither.
 */
private tailrec fun Context.find_activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.find_activity()
    else -> null
}
