/*
 * Springs an offset back to zero with slight overshoot, since the damping ratio is below one.
 */
package education.poly.tutor.words

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetOffset(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(targetValue = 0f, spring(dampingRatio = 0.7f, stiffness = 1500f))
}
