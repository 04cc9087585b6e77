/*
 * Two modifier extensions make an element clickable without the default click indication and
 * shrink it while it is pressed. Each one remembers its own MutableInteractionSource and collects
 * its pressed state. That state sets the target of animateFloatAsState, which moves over 120 ms.
 * The animated values feed a graphicsLayer, which is chained before a click modifier that uses the
 * same source, so presses seen by the click handler drive the animation. press_card also fades
 * alpha while pressed.
 */
package education.poly.tutor

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Press animation modifiers: scale (and optional fade) down on press,
 * without the default click indication.
 */

// Scale-on-press for buttons. Pass `on_long_press` for a press-and-hold action.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.press_button(
    enabled: Boolean = true,
    on_long_press: (() -> Unit)? = null,
    on_click: () -> Unit
): Modifier {
    // The same source must be passed to the click modifier below; with a separate source, pressed
    // would stay false and nothing would animate.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.88f else 1f,
        animationSpec = tween(durationMillis = 120),
        label = "press_scale"
    )
    val scaled = graphicsLayer { scaleX = scale; scaleY = scale }
    // combinedClickable is used only when a long-press handler exists, because it handles both
    // taps and holds; otherwise plain clickable is enough.
    val clickModifier = if (on_long_press != null) {
        Modifier.combinedClickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onLongClick = on_long_press,
            onClick = on_click
        )
    } else {
        Modifier.clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClick = on_click
        )
    }
    // graphicsLayer was called on the receiver, so the caller's modifiers stay at the front of the
    // chain, followed by the layer and then the click handling.
    return scaled.then(clickModifier)
}

// Press shrink + dim for interactive cards.
@Composable
fun Modifier.press_card(
    enabled: Boolean = true,
    on_click: () -> Unit
): Modifier {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.975f else 1f,
        animationSpec = tween(durationMillis = 120),
        label = "card_scale"
    )
    // Runs alongside the scale: a pressed card drops to 0.975 scale and 0.85 alpha, and both
    // return to 1 over 120 ms on release.
    val dim by animateFloatAsState(
        targetValue = if (pressed) 0.85f else 1f,
        animationSpec = tween(durationMillis = 120),
        label = "card_dim"
    )
    val animated = graphicsLayer { scaleX = scale; scaleY = scale; alpha = dim }
    val clickModifier = Modifier.clickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onClick = on_click
    )
    return animated.then(clickModifier)
}
