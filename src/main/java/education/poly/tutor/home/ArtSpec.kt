/*
 * Defines preset artwork specs, each made of a top and bottom base color plus a list of ArtBlob
 * overlays. The presets are shared values in the companion object. Every color is built with hsl,
 * and every blob color has its alpha lowered below 1 through Color.copy.
 */
package education.poly.tutor.home

import androidx.compose.ui.graphics.Color
import education.poly.tutor.hsl

data class ArtSpec(
    val base_top: Color,
    val base_bottom: Color,
    val blobs: List<ArtBlob>,
) {
    /**
     * Each preset is created once when the companion initializes, and the same instance is
     * returned on every access.
     */
    companion object {
        /**
         * Its two blobs sit at x 0.20, y 0.12 and at x 0.85, y 0.30, with radius fractions 0.65
         * and 0.60.
         */
        val cafe = ArtSpec(
            base_top = hsl(28.0, 55.0, 38.0),
            base_bottom = hsl(12.0, 45.0, 20.0),
            blobs = listOf(
                ArtBlob(hsl(35.0, 90.0, 72.0).copy(alpha = 0.9f), 0.20f, 0.12f, 0.65f),
                ArtBlob(hsl(18.0, 75.0, 48.0).copy(alpha = 0.8f), 0.85f, 0.30f, 0.60f),
            ),
        )
        /**
         * Blobs at (0.78, 0.10) and (0.15, 0.90) lie at opposite ends of both axes, each with
         * alpha 0.95.
         */
        val hike = ArtSpec(
            base_top = hsl(205.0, 65.0, 55.0),
            base_bottom = hsl(160.0, 45.0, 24.0),
            blobs = listOf(
                ArtBlob(hsl(200.0, 90.0, 80.0).copy(alpha = 0.95f), 0.78f, 0.10f, 0.60f),
                ArtBlob(hsl(150.0, 55.0, 30.0).copy(alpha = 0.95f), 0.15f, 0.90f, 0.70f),
            ),
        )
        val market = ArtSpec(
            base_top = hsl(24.0, 70.0, 45.0),
            base_bottom = hsl(345.0, 55.0, 30.0),
            blobs = listOf(
                ArtBlob(hsl(2.0, 85.0, 60.0).copy(alpha = 0.85f), 0.25f, 0.20f, 0.55f),
                ArtBlob(hsl(48.0, 95.0, 55.0).copy(alpha = 0.80f), 0.80f, 0.75f, 0.60f),
            ),
        )
        /**
         * The two blob alphas differ here, at 0.85 and 0.90.
         */
        val movie = ArtSpec(
            base_top = hsl(250.0, 55.0, 38.0),
            base_bottom = hsl(230.0, 60.0, 14.0),
            blobs = listOf(
                ArtBlob(hsl(265.0, 80.0, 68.0).copy(alpha = 0.85f), 0.70f, 0.15f, 0.60f),
                ArtBlob(hsl(220.0, 85.0, 40.0).copy(alpha = 0.90f), 0.12f, 0.85f, 0.70f),
            ),
        )
        /**
         * This preset and the ones after it hold only one blob each, unlike the two-blob presets
         * above.
         */
        val book1 = ArtSpec(
            base_top = hsl(165.0, 45.0, 30.0),
            base_bottom = hsl(200.0, 50.0, 16.0),
            blobs = listOf(ArtBlob(hsl(150.0, 60.0, 55.0).copy(alpha = 0.8f), 0.30f, 0.15f, 0.60f)),
        )
        val book2 = ArtSpec(
            base_top = hsl(28.0, 60.0, 40.0),
            base_bottom = hsl(350.0, 45.0, 22.0),
            blobs = listOf(ArtBlob(hsl(40.0, 90.0, 62.0).copy(alpha = 0.85f), 0.70f, 0.20f, 0.60f)),
        )
        val day1 = ArtSpec(
            base_top = hsl(210.0, 55.0, 45.0),
            base_bottom = hsl(250.0, 40.0, 22.0),
            blobs = listOf(ArtBlob(hsl(200.0, 85.0, 75.0).copy(alpha = 0.9f), 0.60f, 0.12f, 0.60f)),
        )
        val day2 = ArtSpec(
            base_top = hsl(18.0, 60.0, 42.0),
            base_bottom = hsl(280.0, 35.0, 20.0),
            blobs = listOf(ArtBlob(hsl(28.0, 90.0, 65.0).copy(alpha = 0.9f), 0.35f, 0.18f, 0.55f)),
        )
        /**
         * Its single blob is centred horizontally at x 0.50.
         */
        val welcome = ArtSpec(
            base_top = hsl(240.0, 60.0, 50.0),
            base_bottom = hsl(220.0, 55.0, 18.0),
            blobs = listOf(ArtBlob(hsl(240.0, 90.0, 78.0).copy(alpha = 0.85f), 0.50f, 0.15f, 0.65f)),
        )
    }
}
