package education.poly.tutor.dayvideos

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared item contents for the day videos list. */
object ComposableSingletonsDayVideosView {
    // Shown when there are no videos.
    internal val `lambda$-376616739`: @Composable LazyItemScope.() -> Unit = {
        EmptyState()
    }

    // Bottom padding after the last item.
    internal val `lambda$-1602986823`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(160.dp))
    }
}
