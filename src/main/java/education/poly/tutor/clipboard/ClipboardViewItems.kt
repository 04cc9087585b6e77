/*
 * Provides a composable lambda for a lazy-list item shown when the clipboard is empty. It lays out
 * a full-width column 80 dp from the top, centring a 34 dp clipboard icon above a localized
 * message, with both drawn in the theme's secondary colour.
 */
package education.poly.tutor.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons

internal object ClipboardViewItems {
    // List item shown while the clipboard holds no text
    val emptyClipboardItem: @Composable LazyItemScope.() -> Unit = {
        Column(
            Modifier.fillMaxWidth().padding(top = 80.dp), Arrangement.spacedBy(8.dp), Alignment.CenterHorizontally,
        ) {
            // The column's 8 dp spacing separates this icon from the message below it.
            Icon(TutorIcons.clipboard, 34.dp, Theme.colors.color_secondary)
            BasicText(
                I18n.t("clipboard_empty"),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.5.sp),
            )
        }
    }
}
