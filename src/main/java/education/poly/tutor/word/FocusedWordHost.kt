/*
 * Shows a bottom sheet over a dimmed backdrop for the word at the top of FocusedWordModel.shared,
 * and supplies the small buttons that the focused-word views place inside it. FocusedWordHost
 * reads the model's top entry each time it composes, and renders nothing while that entry is null.
 * A tap on the backdrop calls reset on the model, while the sheet itself consumes taps so they do
 * not dismiss it. Each button composable fires Haptics.tap before running the action its caller
 * passed in.
 */
package education.poly.tutor.word

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.press_button
import education.poly.tutor.textlayout.is_chinese

@Composable
fun FocusedWordHost() {
    val focused = FocusedWordModel.shared
    val top = focused.top
    // Returning early means no backdrop is composed at all when nothing is focused, so nothing
    // covers or intercepts input on the screen underneath.
    if (top == null) return
    val configuration = LocalConfiguration.current
    // Caps the sheet at 72% of the screen height; for example, an 800dp screen gives a 576dp
    // limit. heightIn only sets a maximum, so shorter content makes the sheet shorter.
    val sheetHeight = (configuration.screenHeightDp * 0.72f).dp

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f))
                .pointerInput(Unit) {
                    // Any tap on the dimmed area outside the sheet clears the focus through reset
                    // on the shared model.
                    detectTapGestures { focused.reset() }
                },
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = sheetHeight)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(Theme.colors.background)
                    // Swallow taps so they don't reach the dismissing backdrop.
                    .pointerInput(Unit) { detectTapGestures {} },
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Centred grab bar drawn at the top of the sheet; no gesture is attached to it here,
            // so it is only visual.
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier =
                        Modifier
                            .width(36.dp)
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(
                                Theme.colors.color_secondary.copy(
                                    alpha = 0.4f
                                )
                            )
                )
            }
            // Content taller than sheetHeight scrolls inside the sheet instead of being cut off.
            // The padding comes after verticalScroll, so it scrolls together with the content.
            Column(
                modifier =
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(top = 18.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // Keying on the word makes a switch to a different word discard the old view's
                // remembered state rather than reuse it. is_chinese decides which of the two views
                // renders the word.
                key(top) {
                    if (is_chinese(top)) FocusedChineseWordView(top) else FocusedEnglishWordView(top)
                }
            }
        }
    }
}

@Composable
fun FocusedStatusIconButton(
    icon: ImageVector,
    selected: Boolean = false,
    tint: Color? = null,
    action: () -> Unit
) {
    // A null tint falls back to the theme's secondary color; selected only changes the background,
    // never the icon color.
    val icon_color = tint ?: Theme.colors.color_secondary
    Box(
        modifier =
            Modifier
                .press_button {
                    // The haptic fires before the action, so feedback happens even if the action
                    // recomposes or removes this button.
                    Haptics.tap()
                    action()
                }
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) Theme.colors.surface else Color.Transparent)
                .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, size = 19.dp, tint = icon_color)
    }
}

@Composable
fun FocusedKnownButton(
    is_known: Boolean,
    modifier: Modifier = Modifier,
    action: () -> Unit
) {
    val brandGreen = FocusedWordTheme.brand_green
    // These are I18n keys looked up through I18n.t below, not the text that is shown.
    val label = if (is_known) "marked_known" else "mark_as_known"
    Row(
        modifier =
            modifier
                .press_button {
                    Haptics.tap()
                    action()
                }
                .clip(RoundedCornerShape(12.dp))
                .background(if (is_known) brandGreen else Color.Transparent)
                .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BasicText(
            I18n.t(label),
            style =
                TextStyle(
                    color = if (is_known) Color.White else brandGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
        )
        Icon(
            if (is_known) TutorIcons.check else TutorIcons.thumbs_up,
            size = 14.dp,
            tint = if (is_known) Color.White else brandGreen
        )
    }
}

@Composable
fun FocusedHeaderTrailing(
    views: Int,
    close: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shows the raw count followed by a multiplication sign, for example 3 gives "3×" and 0
        // gives "0×".
        BasicText(
            "$views×",
            style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp)
        )
        // The close button only calls the supplied close lambda; whatever it does to the
        // focused-word model is up to the caller.
        Box(
            modifier =
                Modifier
                    .press_button {
                        Haptics.tap()
                        close()
                    }
                    .clip(CircleShape)
                    .padding(6.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                TutorIcons.xmark,
                size = 15.dp,
                tint = Theme.colors.color_secondary
            )
        }
    }
}
