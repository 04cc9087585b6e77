/*
 * Moves the offset by dx at once, with no animation, from its current value.
 */
package education.poly.tutor.words

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsetBy(offset: Animatable<Float, AnimationVector1D>, dx: Float) {
    offset.snapTo(offset.value + dx)
}
