/*
 * Draws the chat bar's round continue control and a popup hint above it. Each recomposition reads
 * visibility and the queued count from the bar and shell models. Taps go to the shell to advance,
 * and they also update a shared hint object that decides when the intro bubble and the swipe tip
 * appear. At most one bubble shows at a time, and the intro wins. HintBubble places a Popup
 * relative to the button, and ContinueStreamingDots loops an animation while nothing is queued.
 */
package education.poly.tutor.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.chat.ChatShellModel
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.press_button
import kotlinx.coroutines.delay

// The bar's "continue" button. Shown only while the chat page is open and the current turn has audio, in one of
// two mutually-exclusive states:
//
//   • QUEUED (sentences are waiting): an "arrow down" icon with a count badge; a tap advances to the next sentence.
//
//   • STREAMING (nothing queued yet, reply still streaming): animated dots.
@Composable
fun ContinueQueueButton(bar: BarModel, shell: ChatShellModel, size: Dp = 46.dp) {
    if (!bar.chat_page_open || !shell.has_current_turn_audio) {
        return
    }
    // Past this point at least one sentence is queued or the reply is still streaming, so exactly
    // one of the two states below applies.
    if (shell.queued_sentence_count == 0 && !shell.is_llm_streaming) {
        return
    }
    val context = LocalContext.current
    // remember caches the result of ContinueHint.shared, so the call runs once while this
    // composable stays in composition rather than on every recomposition.
    val hint = remember { ContinueHint.shared(context) }
    val accent = Color.hsl(135f, 0.60f, 0.45f)
    // queued picks the icon and also keys the LaunchedEffect, so the effect restarts each time the
    // count crosses between zero and nonzero.
    val queued = shell.queued_sentence_count > 0

    // Show the intro hint once, shortly after a sentence first becomes queued.
    LaunchedEffect(queued) {
        if (queued && !hint.intro_shown) {
            // Marking comes before the delay, so if the effect is cancelled during the 350 ms wait
            // because queued turns false, the intro still counts as shown but never becomes
            // visible.
            hint.mark_intro_shown()
            delay(350)
            hint.intro_visible = true
        }
    }

    Box {
        Box(
            modifier = Modifier
                .size(size)
                .press_button {
                    // The count is checked again inside the handler because the same circle stays
                    // tappable in the streaming state, where a tap must do nothing.
                    if (shell.queued_sentence_count > 0) {
                        Haptics.tap()
                        hint.dismiss_intro()
                        shell.continue_to_next_sentence()
                        if (hint.record_tap_and_should_show_swipe_tip()) {
                            hint.present_swipe_tip()
                        }
                    }
                }
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            if (queued) {
                // The icon scales with the button, taking 40% of its size; with the default 46 dp
                // it is 18.4 dp.
                Icon(TutorIcons.arrow_down, size * 0.4f, accent, "continue")
            } else {
                ContinueStreamingDots(color = accent)
            }
        }
        if (queued) {
            // The badge sits at the top-end corner, shifted 4 dp right and 3 dp up to overlap the
            // circle's edge. Its 50% rounded shape makes a pill that widens past the 17 dp minimum
            // as the count gains digits.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-3).dp)
                    .defaultMinSize(minWidth = 17.dp, minHeight = 17.dp).clip(RoundedCornerShape(50)).background(accent).padding(horizontal = 5.dp),
                contentAlignment = Alignment.Center,
            ) { BasicText(text = "${shell.queued_sentence_count}", style = TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)) }
        }

        // The hint bubble floats above the button.
        if (hint.intro_visible) {
            HintBubble(
                text = I18n.t("continue_intro"),
                on_tap = { hint.dismiss_intro() },
            )
        } else if (hint.swipe_tip_visible) {
            // This branch is reached only when the intro is not visible, so the swipe tip waits
            // until the intro is dismissed.
            HintBubble(
                text = I18n.t("continue_swipe_tip"),
                on_tap = { hint.dismiss_swipe_tip() },
            )
        }
    }
}

// A transient hint bubble shown above the continue button. Tap it to dismiss.
@Composable
private fun HintBubble(text: String, on_tap: () -> Unit) {
    // Centered horizontally on the anchor and placed 10px above it, kept at least 8px inside the window.
    val positionProvider = remember {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // Example: anchor left 100 and width 46, popup width 200, window width 400 give x
                // = 100 + 23 − 100 = 23, which lies inside [8, 192]. If the popup is wider than
                // the window minus 16, the upper bound is raised to 8 so coerceIn still gets a
                // valid range.
                val x = (anchorBounds.left + anchorBounds.width / 2 - popupContentSize.width / 2)
                    .coerceIn(8, (windowSize.width - popupContentSize.width - 8).coerceAtLeast(8))
                // Example: anchor top 600 and popup height 50 give y = 540. An anchor near the top
                // of the window clamps y to 8 instead.
                val y = (anchorBounds.top - popupContentSize.height - 10).coerceAtLeast(8)
                return IntOffset(x, y)
            }
        }
    }
    // The Popup's anchor bounds are those of the enclosing outer Box, which holds both the button
    // and its badge.
    Popup(popupPositionProvider = positionProvider) {
        Box(
            modifier = Modifier
                .padding(4.dp)
                .shadow(8.dp, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(Theme.colors.surface)
                .press_button(on_click = on_tap)
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .defaultMinSize(minWidth = 10.dp)
                .widthIn(max = 230.dp),
        ) {
            BasicText(text = text, style = TextStyle(color = Theme.colors.color, fontSize = 13.5.sp))
        }
    }
}

// Three cycling dots for the streaming state.
@Composable
private fun ContinueStreamingDots(color: Color) {
    // phase is the index of the one fully opaque dot; every 350 ms it steps 0→1→2→0.
    var phase by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        // The loop runs until the dots leave composition, which cancels the effect's coroutine at
        // delay.
        while (true) { delay(350); phase = (phase + 1) % 3 }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
        for (i in 0 until 3) {
            Box(modifier = Modifier.size(5.dp).alpha(if (phase == i) 1f else 0.35f).clip(CircleShape).background(color))
        }
    }
}
