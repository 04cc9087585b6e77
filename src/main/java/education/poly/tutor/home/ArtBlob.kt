/*
 * Describes one blob by color, center position and radius fraction.
 */
package education.poly.tutor.home

import androidx.compose.ui.graphics.Color

data class ArtBlob(
    val color: Color,
    val center_x: Float,  // 0..1
    val center_y: Float,
    val radius_fraction: Float,
)
