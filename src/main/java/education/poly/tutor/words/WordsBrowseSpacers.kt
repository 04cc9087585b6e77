/*
 * Holds one composable list item that adds a fixed 160dp gap; it takes no parameters, so every use
 * draws the same space.
 */
package education.poly.tutor.words

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object WordsBrowseSpacers {
    /// 160dp of space after the last word.
    val endSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(160.dp))
    }
}
