/*
 * Builds the settings hub and the reusable rows and slider it is made of. SettingsView reads one
 * settings snapshot from SettingsStore.shared and draws every control from it. Each control writes
 * back through store.update, handing it a transform that copies the current settings with one
 * nested field changed. The learning language, taken from the signed-in user, picks which voice
 * list and voice field are shown and edited, and it is passed to store.reset. SettingsHeader and
 * SettingsSection give every settings screen the same header and card layout. sliderValueFor turns
 * a tap position on a measured track into a value snapped to the slider's step and kept in its
 * range.
 */
package education.poly.tutor.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Locales
import education.poly.tutor.Theme
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.press_button
import education.poly.tutor.reader.ConfirmDialog
import java.util.Locale
import kotlin.math.roundToLong

/**
 * The settings hub: links to the account, tutorial, feedback, permission and about screens, and
 * the editor for SettingsStore's voice, word display and listening settings.
 */
@Composable
fun SettingsView(
    on_back: () -> Unit,
    open_account: () -> Unit,
    open_tutorials: () -> Unit,
    open_feedback: () -> Unit,
    open_permissions: () -> Unit,
    open_about: () -> Unit,
) {
    val context = LocalContext.current
    val store = SettingsStore.shared(context)
    val learning = Locales.learning_of(AuthStore.shared(context).user)
    // Every row below reads from this snapshot rather than from the store directly.
    val s = store.settings
    var showReset by remember { mutableStateOf(false) }
    // The formatters fix how values are shown: ms truncates, so 250.0 becomes "250 ms"; em and
    // rate use Locale.US so the decimal mark is always a point, giving 1.25 as "1.25" and 0.8 as
    // "0.8×".
    fun ms(v: Double) = "${v.toLong()} ms"
    fun em(v: Double) = String.format(Locale.US, "%.2f", v)
    fun rate(v: Double) = String.format(Locale.US, "%.1f×", v)

    Column(Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()) {
        SettingsHeader(I18n.t("settings"), on_back)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // An empty title draws the link card with no heading above it.
            SettingsSection("") {
                LinkRow(I18n.t("account"), open_account)
                LinkRow(I18n.t("learn_to_use_tutor"), open_tutorials)
                LinkRow(I18n.t("feedback"), open_feedback)
                LinkRow(I18n.t("permissions"), open_permissions)
                LinkRow(I18n.t("about_us"), open_about, divider = false)
            }

            // The voice list is the learning language's; an unset voice shows its default.
            SettingsSection(I18n.t("voice")) {
                // Only "en" selects the English voices; any other learning language gets the
                // Chinese list and edits voice_zh.
                val voices = if (learning == "en") QwenVoices.en_voices else QwenVoices.zh_voices
                val current = (if (learning == "en") s.tts.voice_en else s.tts.voice_zh)
                    .ifEmpty { if (learning == "en") QwenVoices.default_en else QwenVoices.default_zh }
                // The check mark goes on the voice whose id equals current, so with an unset voice
                // the default is marked.
                for (v in voices) {
                    Row(
                        Modifier.fillMaxWidth().press_button {
                            Haptics.tap()
                            // Only the field for the learning language is written; the other
                            // language's voice stays as it was.
                            store.update { if (learning == "en") it.copy(tts = it.tts.copy(voice_en = v.id)) else it.copy(tts = it.tts.copy(voice_zh = v.id)) }
                        }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            BasicText(v.display, style = TextStyle(color = Theme.colors.color, fontSize = 14.sp))
                            BasicText(I18n.t(v.description_key), style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp))
                        }
                        if (v.id == current) Icon(TutorIcons.check, 14.dp, Theme.colors.primary)
                    }
                }
                // Speech rate runs from 0.5 to 1.2 in steps of 0.1.
                SliderRow(I18n.t("speech_rate"), s.tts.speech_rate, 0.5..1.2, 0.1, ::rate) { v ->
                    store.update { it.copy(tts = it.tts.copy(speech_rate = v)) }
                }
            }

            SettingsSection(I18n.t("word_display")) {
                ToggleRow(I18n.t("show_translation"), s.word.show_translation) { on -> store.update { it.copy(word = it.word.copy(show_translation = on)) } }
                ToggleRow(I18n.t("show_definition"), s.word.show_definition) { on -> store.update { it.copy(word = it.word.copy(show_definition = on)) } }
                ToggleRow(I18n.t("show_pronunciation"), s.word.show_pronunciation) { on -> store.update { it.copy(word = it.word.copy(show_pronunciation = on)) } }
                ToggleRow(I18n.t("autoplay_audio"), s.word.autoplay_audio) { on -> store.update { it.copy(word = it.word.copy(autoplay_audio = on)) } }
                // The four font sizes are stored as em multipliers; each has its own range and
                // step, and em formats them to two decimals.
                SliderRow(I18n.t("font_size_learning"), s.word.font_size_learning_em, 1.0..2.5, 0.1, ::em) { v -> store.update { it.copy(word = it.word.copy(font_size_learning_em = v)) } }
                SliderRow(I18n.t("font_size_pronunciation"), s.word.font_size_pronunciation_em, 0.5..1.5, 0.05, ::em) { v -> store.update { it.copy(word = it.word.copy(font_size_pronunciation_em = v)) } }
                SliderRow(I18n.t("font_size_definition"), s.word.font_size_definition_em, 0.6..1.6, 0.05, ::em) { v -> store.update { it.copy(word = it.word.copy(font_size_definition_em = v)) } }
                SliderRow(I18n.t("font_size_known"), s.word.font_size_known_em, 0.6..1.6, 0.05, ::em) { v -> store.update { it.copy(word = it.word.copy(font_size_known_em = v)) } }
            }

            SettingsSection(I18n.t("listening")) {
                SliderRow(I18n.t("playback_rate"), s.listen.playback_rate, 0.5..1.5, 0.1, ::rate) { v -> store.update { it.copy(listen = it.listen.copy(playback_rate = v)) } }
                // Volume is stored as a fraction from 0 to 1 and shown as a truncated percent, so
                // 0.5 reads "50%".
                SliderRow(I18n.t("translation_volume"), s.listen.translation_volume, 0.0..1.0, 0.1, { "${(it * 100).toLong()}%" }) { v -> store.update { it.copy(listen = it.listen.copy(translation_volume = v)) } }
                // The three timing sliders store milliseconds as doubles; for example,
                // combine_if_less_than moves in 250 ms steps up to 5000.
                SliderRow(I18n.t("combine_if_less_than"), s.listen.combine_if_less_than_ms, 0.0..5000.0, 250.0, ::ms) { v -> store.update { it.copy(listen = it.listen.copy(combine_if_less_than_ms = v)) } }
                SliderRow(I18n.t("sentence_padding"), s.listen.padding_ms, 0.0..1000.0, 50.0, ::ms) { v -> store.update { it.copy(listen = it.listen.copy(padding_ms = v)) } }
                SliderRow(I18n.t("volume_change_duration"), s.listen.volume_change_duration_ms, 0.0..2000.0, 100.0, ::ms) { v -> store.update { it.copy(listen = it.listen.copy(volume_change_duration_ms = v)) } }
            }

            // The reset button only raises the confirmation; nothing changes until the dialog is
            // confirmed.
            Box(
                Modifier.fillMaxWidth().press_button { showReset = true }
                    .clip(RoundedCornerShape(12.dp)).background(Theme.colors.surface).padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(I18n.t("reset_settings"), style = TextStyle(color = Color.Red, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
            }
        }
    }
    if (showReset) {
        // Cancel only hides the dialog; confirm hides it and then resets with the current learning
        // language.
        ConfirmDialog(I18n.t("reset_settings_confirm_body"), I18n.t("reset_settings"), { showReset = false }) {
            showReset = false
            store.reset(learning)
        }
    }
}

/** Back button on the left, the title centered. */
@Composable
fun SettingsHeader(title: String, on_back: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The whole back chevron and label form one pressable area that calls on_back.
        Row(
            Modifier.press_button(on_click = on_back).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            Icon(TutorIcons.chevron_left, 20.dp, Theme.colors.primary)
            BasicText(I18n.t("back"), style = TextStyle(color = Theme.colors.primary, fontSize = 15.sp))
        }
        // Together with the spacer below, this centers the title between the back button and
        // the fixed 70dp spacer.
        Spacer(Modifier.weight(1f))
        BasicText(
            title,
            style = TextStyle(color = Theme.colors.color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.size(70.dp, 1.dp))   // balance the ‹back label so the title stays centered
    }
}

/** A titled card; an empty title draws the card alone. */
@Composable
fun SettingsSection(title: String, content: @Composable () -> Unit) {
    // The heading sits 6dp above the card; the card clips the content to 12dp rounded corners on
    // the surface color.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (title.isNotEmpty()) {
            BasicText(title, Modifier.padding(start = 4.dp), TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
        }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Theme.colors.surface)
                .padding(horizontal = 14.dp, vertical = 4.dp),
        ) { content() }
    }
}

/**
 * A full-width pressable row with a label and a right chevron. A 1dp divider follows it unless
 * divider is false, which the last row of a card uses.
 */
@Composable
private fun LinkRow(label: String, on_tap: () -> Unit, divider: Boolean = true) {
    Row(
        Modifier.fillMaxWidth().press_button { Haptics.tap(); on_tap() }.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(label, style = TextStyle(color = Theme.colors.color, fontSize = 14.sp))
        Spacer(Modifier.weight(1f))
        Icon(TutorIcons.chevron_right, 14.dp, Theme.colors.color_secondary)
    }
    if (divider) Box(Modifier.fillMaxWidth().height(1.dp).background(Theme.colors.border_color))
}

/** Label with an on/off switch; the whole row toggles. */
@Composable
private fun ToggleRow(label: String, on: Boolean, on_change: (Boolean) -> Unit) {
    // The row keeps no state of its own: a press asks for !on, and the switch moves only when the
    // caller passes a new on value.
    Row(
        Modifier.fillMaxWidth().press_button { Haptics.tap(); on_change(!on) }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(label, Modifier.weight(1f), TextStyle(color = Theme.colors.color, fontSize = 14.sp))
        // The 20dp knob is aligned to the end when on and to the start when off, inside a 44 by
        // 26dp pill.
        Box(
            Modifier.size(44.dp, 26.dp).clip(CircleShape).background(if (on) Theme.colors.primary else Theme.colors.border_color).padding(3.dp),
            contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(Modifier.size(20.dp).clip(CircleShape).background(Color.White))
        }
    }
}

/** Label, formatted value and a track; a tap on the track jumps to that value (SliderTapHandler). */
@Composable
fun SliderRow(
    label: String,
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    step: Double,
    format: (Double) -> String,
    on_change: (Double) -> Unit,
) {
    // The width is 0 until the track is first measured; a width of 0 makes sliderValueFor return
    // the value unchanged.
    val trackWidth = remember { mutableStateOf(0) }
    // The filled part of the track is drawn from this fraction. For example, 0.8 in 0.5..1.2 gives
    // 0.3 / 0.7 ≈ 0.43. Values outside the range are clamped to an end.
    val fraction = ((value - range.start) / (range.endInclusive - range.start)).coerceIn(0.0, 1.0).toFloat()
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText(label, Modifier.weight(1f), TextStyle(color = Theme.colors.color, fontSize = 14.sp))
            BasicText(format(value), style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp))
        }
        // pointerInput is keyed on value, so its block restarts with a handler built from the
        // current value each time the value changes.
        Box(
            Modifier.fillMaxWidth().height(24.dp).onSizeChanged { trackWidth.value = it.width }
                .pointerInput(value, SliderTapHandler({ Haptics.tap(); on_change(it) }, value, range, step, trackWidth)),
            contentAlignment = Alignment.CenterStart,
        ) {
            // A grey full-width line lies under a primary-colored line that is fraction of the
            // width long.
            Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(Theme.colors.border_color))
            Box(Modifier.fillMaxWidth(fraction).height(4.dp).clip(CircleShape).background(Theme.colors.primary))
        }
    }
}

/**
 * The value under a tap at [x] on a track [trackWidth] pixels wide, snapped to [step] from the
 * range start and kept in [range]. Before the track is measured it returns [value] unchanged.
 */
fun sliderValueFor(value: Double, range: ClosedFloatingPointRange<Double>, step: Double, trackWidth: MutableState<Int>, x: Float): Double {
    // A tap before the track is measured is ignored rather than divided by zero.
    if (trackWidth.value <= 0) return value
    // For example, range 0.5..1.2, step 0.1, width 700 and x 280 give a fraction of 0.4 and a raw
    // value of 0.78. That is 2.8 steps, which rounds to 3, so the result is 0.8. A tap outside the
    // track is clamped to an end.
    val raw = range.start + (x / trackWidth.value).coerceIn(0f, 1f) * (range.endInclusive - range.start)
    // Rounded to 6 places so 0.1 steps store 0.9 rather than 0.9000000000000001.
    val snapped = range.start + ((raw - range.start) / step).roundToLong() * step
    // coerceIn pulls back a snapped value that lands past an end of the range.
    return (Math.round(snapped * 1e6) / 1e6).coerceIn(range)
}
