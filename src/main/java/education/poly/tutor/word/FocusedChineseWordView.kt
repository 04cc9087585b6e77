/*
 * Shows one Chinese word in the focused-word panel: pinyin, the word with a speaker, parsed
 * definitions, and a row of status and copy actions. The dictionary lookup, the parsed definitions
 * and the vocabulary status are remembered. They are keyed on the word and on the version counters
 * of the dictionary and vocabulary, so they are looked up again when either counter moves.
 * Entering a word loads its view count and, if the setting is on, plays its audio. Leaving the
 * view stops audio. Status buttons pass the current status, the target status and "zh" to
 * changeStatus, and the close button pops the top word from FocusedWordModel.
 */
package education.poly.tutor.word

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.components.copy_to_pasteboard
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices
import education.poly.tutor.dictionary.Dictionaries
import education.poly.tutor.dictionary.ZhLongDefLine
import education.poly.tutor.dictionary.parse_zh_long_def
import education.poly.tutor.settings.SettingsStore
import education.poly.tutor.textlayout.WordStatus

/**
 * Chinese word view: word + pinyin + definitions + action row, after FocusedEnglishWordView.
 */
@Composable
fun FocusedChineseWordView(word: String) {
    val ctx = LocalContext.current
    // These three are remembered for the view's lifetime; FocusedWordModel.shared is read again on
    // each composition.
    val dicts = remember { Dictionaries.shared(ctx) }
    val vocab = remember { AppServices.shared(ctx).vocab }
    val model = FocusedWordModel.shared
    val audio = remember { WordAudio.shared(ctx) }

    // These versions are read only to serve as remember keys below.
    val dictVer by dicts.version.collectAsState()
    val vocabVer by vocab.version.collectAsState()
    // The view count restarts at 0 for each word until the launched effect fills it in.
    var views by remember(word) { mutableIntStateOf(0) }

    val user = AuthStore.shared(ctx).user
    // With no user or no mother locale, this is false, so the status buttons are shown.
    val motherIsZh = (user?.mother_locale ?: "").startsWith("zh")

    // The cached lookup may return null; then entry is null, and the view shows no pinyin and the
    // no-definition text.
    val entry = remember(dictVer, word) { dicts.zh_look_up_cached(word) }?.entry
    // Null means the word has no entry in the Chinese vocabulary; the ignore button is then shown,
    // and no status is selected.
    val status = remember(vocabVer, word) { vocab.zh[word] }
    // An entry without a long definition shows its short one as a single unlabelled line.
    val defs = remember(dictVer, word) { parse_zh_long_def(entry?.long_english ?: entry?.short_english) }
    // The audio source is keyed only on the word; with a null source there is no speaker button
    // and no autoplay.
    val audioSrc = remember(word) { audio.resolve_zh(word) }

    // Restarts on each new word. Autoplay reads the setting at that moment, so turning it on later
    // does not replay the current word.
    LaunchedEffect(word) {
        views = vocab.word_views(word, "zh")
        if (SettingsStore.shared(ctx).settings.word.autoplay_audio) audioSrc?.let { audio.play(it) }
    }

    // Keyed on Unit, this stops audio only when the view leaves composition, not when the word
    // changes.
    DisposableEffect(Unit) {
        onDispose { audio.stop() }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                val pinyin = entry?.pinyin
                if (pinyin != null) {
                    BasicText(
                        text = pinyin,
                        style = TextStyle(
                            color = Theme.colors.color_secondary,
                            fontSize = 14.sp,
                        ),
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        text = word,
                        style = TextStyle(
                            color = Theme.colors.color,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    if (audioSrc != null) WordAudioButton(audio, audioSrc)
                }
            }
            Spacer(Modifier.weight(1f))
            FocusedHeaderTrailing(
                views = views,
                close = { model.remove_word_from_top() },
            )
        }

        // Definitions
        Column(
            modifier = Modifier.padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An empty parse, for example when there is no entry at all, shows the localized
            // no-definition line instead.
            if (defs.isNotEmpty()) {
                defs.forEach { ZhDefinitionRow(it) }
            } else {
                BasicText(
                    text = I18n.t("no_definition"),
                    style = TextStyle(
                        color = Theme.colors.color_secondary,
                        fontSize = 14.sp,
                    ),
                )
            }
        }

        // Action row
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // As in the English view: users whose mother locale is Chinese get no status buttons.
            if (!motherIsZh) {
                // The ignore button appears only while the word is unknown, ignored or on the word
                // list; any other status hides it.
                if (status == null || status == WordStatus.ignore || status == WordStatus.wordlist) {
                    FocusedStatusIconButton(
                        icon = TutorIcons.eye_off,
                        selected = status == WordStatus.ignore,
                        action = { changeStatus(status, vocab, word, model, WordStatus.ignore, "zh") },
                    )
                }
                // Practice statuses, as on the words deck.
                FocusedStatusIconButton(
                    icon = TutorIcons.waveform,
                    selected = status == WordStatus.pronunciation,
                    tint = Theme.colors.primary,
                    action = { changeStatus(status, vocab, word, model, WordStatus.pronunciation, "zh") },
                )
                FocusedStatusIconButton(
                    icon = TutorIcons.music_note,
                    selected = status == WordStatus.tone,
                    tint = FocusedWordTheme.brand_gold,
                    action = { changeStatus(status, vocab, word, model, WordStatus.tone, "zh") },
                )
                // Known takes all the width the icon buttons leave.
                FocusedKnownButton(
                    is_known = (status == WordStatus.known),
                    modifier = Modifier.weight(1f),
                    action = { changeStatus(status, vocab, word, model, WordStatus.known, "zh") },
                )
            } else {
                // Without status buttons, this spacer keeps the copy button at the end of the row.
                Spacer(Modifier.weight(1f))
            }
            // Copy is always shown, whatever the mother locale.
            FocusedStatusIconButton(
                icon = TutorIcons.copy,
                action = { copy_to_pasteboard(ctx, word) },
            )
        }
    }
}

/**
 * Draws one parsed definition line. The part of speech sits in a fixed 36dp column only when it is
 * non-empty, and the line's pinyin follows only when present. The senses are joined with "; ", so
 * ["tea", "tea leaves"] reads "tea; tea leaves" and wraps in the remaining width.
 */
@Composable
private fun ZhDefinitionRow(line: ZhLongDefLine) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (line.pos.isNotEmpty()) {
            BasicText(
                text = line.pos,
                modifier = Modifier.width(36.dp),
                style = TextStyle(
                    color = Theme.colors.color_secondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
        if (line.pinyin != null) {
            BasicText(
                text = line.pinyin,
                style = TextStyle(
                    color = Theme.colors.color_secondary,
                    fontSize = 12.sp,
                ),
            )
        }
        BasicText(
            text = line.senses.joinToString("; "),
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = Theme.colors.color,
                fontSize = 14.sp,
            ),
        )
    }
}
