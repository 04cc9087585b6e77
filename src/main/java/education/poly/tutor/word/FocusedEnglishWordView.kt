/*
 * Renders a focused card for one English word, with a header, localized definitions and a row of
 * actions. It looks the word up in the shared dictionaries, reads the word's status from the
 * vocabulary store, and parses the long definition that matches the user's locale into
 * part-of-speech rows. The lookup, status and parsed rows are cached with remember, keyed on the
 * dictionary and vocabulary version flows, so they are rebuilt only when a store's version or the
 * word changes. When a word appears, the card loads its view count and may autoplay its audio, and
 * audio stops when the card leaves composition. Status buttons go through changeStatus, which
 * toggles a status back to unknown and pops the word from the focused model once it becomes known.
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
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.components.copy_to_pasteboard
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.db.AppServices
import education.poly.tutor.db.VocabStore
import education.poly.tutor.dictionary.Dictionaries
import education.poly.tutor.dictionary.EnLongDefLine
import education.poly.tutor.dictionary.parse_en_long_def
import education.poly.tutor.settings.SettingsStore
import education.poly.tutor.textlayout.WordStatus

/**
 * English word view: word + phonetic + POS-tagged definitions + action row.
 */
@Composable
fun FocusedEnglishWordView(word: String) {
    val ctx = LocalContext.current
    val dicts = remember { Dictionaries.shared(ctx) }
    val vocab = remember { AppServices.shared(ctx).vocab }
    val model = FocusedWordModel.shared
    val audio = remember { WordAudio.shared(ctx) }

    // Collecting both versions as state makes a store update recompose this view, and the values
    // serve as remember keys so cached results refresh.
    val dictVer by dicts.version.collectAsState()
    val vocabVer by vocab.version.collectAsState()
    // Keyed on word, so the count resets to 0 for a new word until the LaunchedEffect below loads
    // the real value.
    var views by remember(word) { mutableIntStateOf(0) }

    val user = AuthStore.shared(ctx).user
    // With no user or no locale this compares an empty string, so motherIsEn is false and the
    // status buttons are shown.
    val motherIsEn =
        (user?.mother_locale ?: "").startsWith("en")

    val lookup = remember(dictVer, word) { dicts.en_look_up_cached(word) }
    val entry = lookup?.entry
    // A null status means the word is absent from the en map, and the ignore button treats it like
    // an untracked word.
    val status = remember(vocabVer, word) { vocab.en[word] }

    // Only the exact locale "zh-TW" picks the traditional text; every other locale, including
    // null, picks the simplified one.
    val longDef = if (user?.mother_locale == "zh-TW") {
        entry?.long_traditional
    } else {
        entry?.long_simplified
    }
    // The locale key together with dictVer and word covers everything longDef depends on, so the
    // parsed rows stay in step with it.
    val defs = remember(dictVer, user?.mother_locale, word) {
        parse_en_long_def(longDef)
    }

    // Resolves again when the matched form, word or manifest_version differs at recomposition; a
    // null result hides the audio button.
    val audioSrc = remember(lookup?.matched_form, audio.manifest_version, word) {
        audio.resolve(word, lookup?.matched_form)
    }

    // Runs once per word, and the lookup is captured from the composition that launched it, so
    // autoplay resolves its source on its own instead of reading audioSrc.
    LaunchedEffect(word) {
        views = vocab.word_views(word, "en")
        val settings = SettingsStore.shared(ctx)
        if (settings.settings.word.autoplay_audio) {
            val src = audio.resolve(word, lookup?.matched_form)
            if (src != null) audio.play(src)
        }
    }

    // Keyed on Unit, so audio stops only when the whole view leaves composition, not on every word
    // change.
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
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        text = word,
                        style = TextStyle(
                            color = Theme.colors.color,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    val phonetic = entry?.phonetic
                    if (phonetic != null) {
                        BasicText(
                            text = "/$phonetic/",
                            style = TextStyle(
                                color = Theme.colors.color_secondary,
                                fontSize = 14.sp,
                            ),
                        )
                    }
                    if (audioSrc != null) WordAudioButton(audio, audioSrc)
                }
                val matched = lookup?.matched_form
                // The matched form appears only when it differs from the lowercased word: "Ran"
                // matched to "run" shows "run", while "Run" matched to "run" shows nothing.
                if (matched != null && matched != word.lowercase()) {
                    BasicText(
                        text = matched,
                        style = TextStyle(
                            color = Theme.colors.color_secondary,
                            fontSize = 12.sp,
                        ),
                    )
                }
            }
            // The weighted spacer pushes the trailing view count and close control to the right
            // edge.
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
            if (defs.isNotEmpty()) {
                defs.forEach { EnDefinitionRow(it) }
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
            // Native English speakers get no status controls, and the spacer keeps the copy button
            // aligned to the right.
            if (!motherIsEn) {
                // The ignore toggle is hidden for other statuses such as known, so a known word
                // cannot be sent straight to ignore from here.
                if (status == null || status == WordStatus.ignore || status == WordStatus.wordlist) {
                    FocusedStatusIconButton(
                        icon = TutorIcons.eye_off,
                        selected = status == WordStatus.ignore,
                        action = {
                            changeStatus(status, vocab, word, model, WordStatus.ignore, "en")
                        },
                    )
                }
                FocusedKnownButton(
                    is_known = (status == WordStatus.known),
                    modifier = Modifier.weight(1f),
                    action = {
                        changeStatus(status, vocab, word, model, WordStatus.known, "en")
                    },
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            FocusedStatusIconButton(
                icon = TutorIcons.copy,
                action = { copy_to_pasteboard(ctx, word) },
            )
        }
    }
}

/**
 * Pressing the active status again clears it: with current known and target known the result is
 * unknown, and with current null and target ignore the result is ignore. Only a change to known
 * removes the top word from the model.
 */
internal fun changeStatus(
    current: WordStatus?,
    vocab: VocabStore,
    word: String,
    model: FocusedWordModel,
    target: WordStatus,
    language: String,
) {
    val newStatus = if (current == target) WordStatus.unknown else target
    vocab.update_status(word, language, newStatus)
    if (newStatus == WordStatus.known) model.remove_word_from_top()
}

@Composable
private fun EnDefinitionRow(line: EnLongDefLine) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BasicText(
            text = line.pos_char,
            modifier = Modifier.width(20.dp),
            style = TextStyle(
                color = Theme.colors.color_secondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
        if (line.phonetic != null) {
            BasicText(
                text = "/${line.phonetic}/",
                style = TextStyle(
                    color = Theme.colors.color_secondary,
                    fontSize = 12.sp,
                    fontStyle = FontStyle.Italic,
                ),
            )
        }
        BasicText(
            text = line.senses.joinToString("；"),
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = Theme.colors.color,
                fontSize = 14.sp,
            ),
        )
    }
}
