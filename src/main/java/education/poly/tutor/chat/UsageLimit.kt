/*
 * Renders a full-screen usage-limit notice, plus a host that shows it only while the shared
 * UsageLimitModel holds a non-null sentinel. UsageLimitHost reads that sentinel. It composes
 * nothing when the sentinel is null, and otherwise passes it on with a callback that calls the
 * model's dismiss. UsageLimitWall uses the sentinel both as the I18n key of its body text and to
 * choose the icon and whether to show the copy card. The only local state is the copied flag,
 * which the copy row sets and which switches that row's icon and label.
 */
package education.poly.tutor.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.components.copy_to_pasteboard
import education.poly.tutor.press_button

/**
 * Full-screen wall shown when a usage limit was hit. [sentinel] is the
 * I18n key of the explanation text; "free_allowance_exhausted" additionally
 * shows a card with a copyable address.
 */
@Composable
fun UsageLimitWall(sentinel: String, on_dismiss: () -> Unit) {
    val theme = Theme.colors
    // This is an exact string match. Any other sentinel, including an unknown one, gets the gauge
    // icon and no copy card, while its text still comes from I18n.t(sentinel).
    val isFreeCap = sentinel == "free_allowance_exhausted"

    // Whether the address was copied; flips the button's icon and label.
    val ctx = LocalContext.current
    // remember keeps the flag across recompositions. Nothing here sets it back to false, so after
    // one tap the row keeps its check icon and "copied" label until the wall leaves composition.
    val copied = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(theme.surface),
            contentAlignment = Alignment.Center,
        ) {
            // Icon takes the image, its size and its tint as positional arguments.
            Icon(
                if (isFreeCap) TutorIcons.sparkles else TutorIcons.gauge,
                26.dp,
                theme.primary,
            )
        }
        BasicText(
            I18n.t("api_usage"),
            modifier = Modifier.padding(top = 22.dp, bottom = 10.dp),
            style = TextStyle(
                color = theme.color,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        // The sentinel itself is the translation key, so every sentinel the model can hold needs a
        // matching I18n entry.
        BasicText(
            I18n.t(sentinel),
            modifier = Modifier.padding(horizontal = 30.dp).padding(bottom = 26.dp),
            style = TextStyle(
                color = theme.color_secondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            ),
        )
        if (isFreeCap) {
            // widthIn caps the card at 380dp on wide screens, and the horizontal padding keeps it
            // off the edges on narrow ones. The padding after clip and background sits inside the
            // rounded surface.
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .widthIn(max = 380.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(theme.surface)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText(
                    "tutor.example",
                    style = TextStyle(
                        color = theme.color,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                // Keyed on ctx, so the lambda is rebuilt only when the context changes; capturing
                // the copied state holder once is enough. The string passed to copy_to_pasteboard
                // is the same one displayed just above, so the two must change together.
                val copyUrl = remember(ctx) {
                    {
                        copy_to_pasteboard(ctx, "tutor.example")
                        copied.value = true
                    }
                }
                // clip comes before clickable so the press feedback follows the 11dp rounded
                // corners, and the vertical padding after clickable lies inside the touch area.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(11.dp))
                        .border(1.dp, theme.border_color, RoundedCornerShape(11.dp))
                        .clickable(onClick = copyUrl)
                        .padding(vertical = 11.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (copied.value) TutorIcons.check else TutorIcons.copy,
                        14.dp,
                        theme.color,
                    )
                    // The two leading spaces separate the label from the icon.
                    BasicText(
                        "  " + I18n.t(if (copied.value) "copied" else "copy"),
                        style = TextStyle(
                            color = theme.color,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
        }
        // Dismiss action: a plain secondary-color label with press styling.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .press_button(on_click = { on_dismiss() })
                .padding(horizontal = 22.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Padding before press_button spaces the label from the card, while padding after it
            // enlarges the tappable area around this text.
            BasicText(
                I18n.t("dismiss"),
                style = TextStyle(color = theme.color_secondary, fontSize = 14.sp),
            )
        }
    }
}

/**
 * Shows [UsageLimitWall] while the shared [UsageLimitModel] holds a sentinel.
 */
@Composable
fun UsageLimitHost() {
    val shared = UsageLimitModel.shared
    // The Elvis return leaves the composable early, so nothing is composed while no sentinel is
    // set.
    val sentinel = shared.sentinel ?: return
    // remember without keys creates the lambda once, giving the wall a stable callback that always
    // reaches the shared model's dismiss.
    val onDismiss = remember { { shared.dismiss() } }
    UsageLimitWall(sentinel, onDismiss)
}
