/*
 * Holds one complete tutor palette, a Compose color per visual role; Theme.kt builds light and
 * dark instances.
 */
package education.poly.tutor

import androidx.compose.ui.graphics.Color

data class ThemeColors(
  val primary: Color,
  val on_primary: Color,
  val background: Color,
  val surface: Color,
  val border_color: Color,
  val color: Color,
  val color_secondary: Color,
  val translation: Color,
  val glow: Color,
  val orb_top: Color,
  val orb_bottom: Color,
)
