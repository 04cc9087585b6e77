/*
 * Paints a diagonal linear gradient between two base colors, then layers each blob as a radial
 * fade to transparent, in list order. Blob centers are fractions of the box's width and height, so
 * the art scales with whatever size the modifier gives.
 */
package education.poly.tutor.home

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.max

/** Renders an [ArtSpec] as a diagonal 2-stop gradient plus soft radial blobs. */
@Composable
fun ArtView(spec: ArtSpec, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.drawBehind {
            // Diagonal base gradient (top-left→bottom-right).
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(spec.base_top, spec.base_bottom),
                    start = Offset(0f, 0f),
                    end = Offset(size.width, size.height),
                ),
            )
            // Blob radii scale by the longer side: a 300×200 box with radius_fraction 0.5 gets
            // radius 150.
            val longest = max(size.width, size.height)
            // Each blob covers the full rect but turns transparent past its radius, so later blobs
            // show over earlier ones.
            spec.blobs.forEach { blob ->
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(blob.color, Color.Transparent),
                        center = Offset(
                            x = size.width * blob.center_x,
                            y = size.height * blob.center_y,
                        ),
                        radius = longest * blob.radius_fraction,
                    ),
                )
            }
        },
    )
}
