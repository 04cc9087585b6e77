package education.poly.tutor

import androidx.compose.runtime.Composable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import kotlin.math.abs

object Theme {
    /**
     * Reads the nearest provided ThemeColors, so it works only during composition.
     */
    val colors: ThemeColors
        @Composable get() = LocalThemeColors.current
}

/*
 * Defines light and dark tutor palettes and publishes one through LocalThemeColors. TutorTheme
 * chooses by the system dark setting and provides it to its content; composables outside
 * TutorTheme fall back to the light palette.
 */
/**
 * Static local: swapping the provided palette recomposes everything beneath the provider rather
 * than only its readers.
 */
internal val LocalThemeColors = staticCompositionLocalOf { light_colors }

private val light_colors =
  ThemeColors(
    primary = rgb(0, 0, 255),
    on_primary = Color.White,
    background = rgb(255, 255, 255),
    surface = rgb(245, 245, 245),
    border_color = rgb(16, 16, 20, 0.08),
    color = rgb(16, 16, 20),
    color_secondary = rgb(16, 16, 20, 0.70),
    translation = rgb(38, 122, 24),
    glow = rgb(26, 26, 255, 0.62),
    orb_top = rgb(82, 82, 255),
    orb_bottom = rgb(10, 10, 255),
  )


private val dark_colors =
  ThemeColors(
    primary = rgb(112, 112, 255),
    on_primary = Color.White,
    background = rgb(16, 16, 20),
    surface = rgb(26, 26, 30),
    border_color = rgb(255, 255, 255, 0.06),
    color = rgb(255, 255, 255),
    color_secondary = rgb(255, 255, 255, 0.50),
    translation = rgb(126, 190, 110),
    glow = rgb(92, 92, 255, 0.70),
    orb_top = rgb(82, 82, 255),
    orb_bottom = rgb(10, 10, 255),
  )

private fun rgb(
  r: Int,
  g: Int,
  b: Int,
  a: Double = 1.0,
): Color {
  // Channels 0–255 scale to 0–1, so 255 gives 1.0; alpha is already a fraction.
  return Color(r / 255f, g / 255f, b / 255f, a.toFloat())
}

// Hue in degrees, saturation and lightness in percent.
@Suppress("SameParameterValue")
fun hsl(
  hue: Double,
  saturation: Double,
  lightness: Double,
  alpha: Double = 1.0,
): Color {
  val m = (lightness / 100.0)
  // Chroma c peaks at 50% lightness; 0% or 100% gives zero, yielding black or white.
  val c = (1.0 - abs(2.0 * m - 1.0)) * (saturation / 100.0)
  // mod keeps negative or over-360 hues in range; 240 gives sector 4.0.
  val sector = hue.mod(360.0) / 60.0
  val x = c * (1.0 - abs(sector.mod(2.0) - 1.0))

  val (r, g, b) =
    when {
      sector < 1.0 -> Triple(c, x, 0.0)
      sector < 2.0 -> Triple(x, c, 0.0)
      sector < 3.0 -> Triple(0.0, c, x)
      sector < 4.0 -> Triple(0.0, x, c)
      sector < 5.0 -> Triple(x, 0.0, c)
      else -> Triple(c, 0.0, x)
    }

  // Example hsl(240, 100, 50): c=1, x=0, sector 4 picks (0, 0, 1), match_m=0, giving pure blue.
  val match_m = m - (c / 2.0)
  return Color(
    (r + match_m).toFloat(),
    (g + match_m).toFloat(),
    (b + match_m).toFloat(),
    alpha.toFloat(),
  )
}

@Composable
fun TutorTheme(content: @Composable () -> Unit) {
  val colors = if (isSystemInDarkTheme()) dark_colors else light_colors
  CompositionLocalProvider(LocalThemeColors provides colors, content = content)
}
