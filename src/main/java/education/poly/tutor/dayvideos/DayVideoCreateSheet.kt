/*
 * Builds a modal confirmation dialog that starts creating a day video for one chat and reports the
 * result in place. Remembered state drives the whole flow. The chosen voice id starts from the
 * override or the English TTS setting. It changes only when a voice row is tapped. The creating
 * flag blocks dismissal and repeat taps while the create call is running. The showStarted flag
 * swaps the confirmation body for the started body once creation succeeds. Only the Create tap
 * launches work, and it runs on the composition's coroutine scope.
 */
package education.poly.tutor.dayvideos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.chat.Spinner
import education.poly.tutor.db.AppServices
import education.poly.tutor.hsl
import education.poly.tutor.press_button
import education.poly.tutor.settings.SettingsStore

import kotlinx.coroutines.launch

/**
 * Confirmation sheet for "Create day video". Shows the photo count the clip
 * will be built from and a tappable narration-voice list driven by
 * [DayVideoVoices]. On confirm it calls [DayVideoCreate.create]; on success
 * the day videos are synced and the sheet body switches to a "started"
 * message, on failure the error is shown above the Create button.
 */
@Composable
fun DayVideoCreateSheet(
    chat_id: String,
    photo_count: Int,
    on_dismiss: () -> Unit,
    on_created: (() -> Unit)? = null,
) {
    // The same context feeds three things: the settings read for the initial voice,
    // DayVideoCreate.create, and AppServices for the sync.
    val context = LocalContext.current
    // This scope is tied to the composition, so the create coroutine is cancelled if the dialog
    // leaves composition before the call returns.
    val scope = rememberCoroutineScope()

    // Because remember has no keys, the initial voice is worked out only on first composition.
    // Changes to the override or the TTS setting while the sheet is open do not move the
    // selection.
    var selectedVoice by remember {
        mutableStateOf(
            DayVideoVoices.resolve_narration_voice(
                DayVideoVoices.preferred_override,
                SettingsStore.shared(context).resolve_tts_voice("en"),
            ),
        )
    }
    // Set once a voice is picked explicitly; only then is the pick stored as
    // the remembered preference when Create is tapped.
    var rememberVoice by remember { mutableStateOf(false) }
    // While true, this flag ignores dismiss requests, turns off the Create button, and shows a
    // spinner in place of its label.
    var creating by remember { mutableStateOf(false) }
    // A null value hides the error row. A non-null value holds the failure message from the last
    // create attempt.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // True once the recap has been started: the sheet body is swapped for a
    // "started" message and OK dismisses.
    var showStarted by remember { mutableStateOf(false) }

    // Back presses and outside taps are dropped while a create call is running, so the dialog
    // stays open until an outcome arrives.
    Dialog(onDismissRequest = { if (!creating) on_dismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Theme.colors.background)
                .padding(24.dp),
        ) {
            // The started body replaces the whole confirmation body, so the voice picker and
            // Create button are gone once creation succeeds.
            if (showStarted) {
                BasicText(
                    I18n.t("day_video_started_title"),
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        color = Theme.colors.color,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
                )
                Spacer(Modifier.height(8.dp))
                BasicText(
                    I18n.t("day_video_started_body"),
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        color = Theme.colors.color_secondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
                Spacer(Modifier.height(20.dp))
                // The lambda is keyed on both callbacks, so it is rebuilt only when they change.
                // It dismisses first, then calls on_created if one was passed.
                val onOk = remember<() -> Unit>(on_dismiss, on_created) {
                    {
                        on_dismiss()
                        on_created?.invoke()
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Theme.colors.primary)
                        .press_button(on_click = onOk),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        I18n.t("ok"),
                        style = TextStyle(
                            color = Theme.colors.on_primary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            } else {
            // From here on, the confirmation body renders: a title, a body with the photo count,
            // the voice picker, an optional error row and the Create button.
            BasicText(
                I18n.t("day_video_confirm_title"),
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(
                    color = Theme.colors.color,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
            )
            Spacer(Modifier.height(8.dp))
            // The photo count is passed as the "count" value into the localized body text, for
            // example 12 becomes "12".
            BasicText(
                I18n.t("day_video_confirm_body", mapOf("count" to photo_count.toString())),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                style = TextStyle(
                    color = Theme.colors.color_secondary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                ),
            )

            // Narration-voice picker -- tappable rows driven by the shared
            // DayVideoVoices list.
            Spacer(Modifier.height(20.dp))
            BasicText(
                I18n.t("day_video_pick_voice"),
                modifier = Modifier.padding(horizontal = 4.dp),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp),
            )
            Spacer(Modifier.height(4.dp))
            // Each row is selected when its id equals selectedVoice. That means at most one row
            // shows the check, and none does if the resolved initial id matches no listed voice.
            for (voice in DayVideoVoices.narration_voices) {
                val selected = voice.id == selectedVoice
                val shapeModifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                val surface = if (selected) Theme.colors.surface else Theme.colors.background
                // The lambda is remembered per voice. It writes through the state delegates, so a
                // tap updates the selection and marks the pick to be stored as the preference on
                // Create.
                val onPick = remember(voice) {
                    {
                        Haptics.tap()
                        selectedVoice = voice.id
                        rememberVoice = true
                    }
                }
                Row(
                    modifier = shapeModifier
                        .background(surface)
                        .press_button(on_click = onPick)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        BasicText(voice.display, style = TextStyle(color = Theme.colors.color, fontSize = 16.sp))
                        BasicText(I18n.t(voice.desc_key), style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp))
                    }
                    if (selected) {
                        Image(
                            imageVector = TutorIcons.check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            colorFilter = ColorFilter.tint(Theme.colors.primary),
                        )
                    }
                }
            }

            // The row appears only after a failed attempt. It shows the localized failure prefix,
            // a colon, then the raw message.
            errorMessage?.let { msg ->
                Spacer(Modifier.height(10.dp))
                BasicText(
                    I18n.t("day_video_create_failed") + ": " + msg,
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        color = hsl(4.0, 90.0, 55.0),
                        fontSize = 12.5.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }

            Spacer(Modifier.height(20.dp))
            // The lambda is keyed only on scope, context and chat_id. It still sees the current
            // selectedVoice, rememberVoice and creating values, because it reads them through
            // their state delegates when tapped.
            val onConfirm = remember(scope, context, chat_id) {
                {
                    // This guard stops a second tap from launching another create call before
                    // recomposition disables the button.
                    if (!creating) {
                        // The preference is stored before the create call, so it is kept even if
                        // creation then fails.
                        if (rememberVoice) DayVideoVoices.remember_preference(selectedVoice)
                        creating = true
                        // Clearing the old error here means a retry does not keep showing the
                        // previous failure while it runs.
                        errorMessage = null
                        scope.launch {
                            // The chosen voice is read at launch time. creating is reset before
                            // the outcome is checked, so the button comes back on both the success
                            // and the failure paths.
                            val outcome = DayVideoCreate.create(context, chat_id, selectedVoice)
                            creating = false
                            when (outcome) {
                                // Refresh day videos, then swap this sheet's body
                                // to the started message.
                                is DayVideoCreate.Outcome.Created -> {
                                    // The sync of "day_videos" is called before showStarted is
                                    // set, so the started body appears only after this call
                                    // returns.
                                    AppServices.shared(context).sync.sync(listOf("day_videos"))
                                    showStarted = true
                                }
                                is DayVideoCreate.Outcome.Failed -> { errorMessage = outcome.message }
                            }
                        }
                    }
                }
            }
            // Turning off press handling while creating works together with the guard in onConfirm
            // to block duplicate submissions.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Theme.colors.primary)
                    .press_button(enabled = !creating, on_click = onConfirm),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner takes the label's place at a fixed size, so the button keeps its
                // 48dp height during the call.
                if (creating) Spinner(color = Theme.colors.on_primary, size = 20.dp)
                else BasicText(
                    I18n.t("day_video_confirm_create"),
                    style = TextStyle(
                        color = Theme.colors.on_primary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
            }
        }
    }
}
