package education.poly.tutor.word

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/// Palette used by the focused-word subsystem.
object FocusedWordTheme {
    /// Brand green; gentler shade in light mode, brighter shade in dark mode.
    val brand_green: Color
        @Composable get() = Color(
            if (isSystemInDarkTheme()) 0xFF29AA08 else 0xFF208806
        )

    /// Brand gold; deeper in light mode, brighter in dark mode.
    val brand_gold: Color
        @Composable get() = Color(
            if (isSystemInDarkTheme()) 0xFFE2B540 else 0xFFD19E1F
        )
}
