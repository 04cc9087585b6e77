package education.poly.tutor

import androidx.compose.runtime.Composable

object Theme {
    /**
     * Reads the nearest provided ThemeColors, so it works only during composition.
     */
    val colors: ThemeColors
        @Composable get() = LocalThemeColors.current
}
