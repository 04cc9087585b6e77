/*
 * Supplies a reusable lazy-list item that renders only empty vertical space.
 */
package education.poly.tutor.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ObjectPropertyName", "MemberVisibilityCanBePrivate")
object ChatHistoryItems {
    /**
     * A LazyItemScope extension lambda, so it can be passed directly as a lazy list item's
     * content.
     */
    internal val bottom_spacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 160.dp))
    }
}
