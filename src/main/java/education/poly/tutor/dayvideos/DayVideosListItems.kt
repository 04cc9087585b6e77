package education.poly.tutor.dayvideos

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared item contents for the day videos list. */
object DayVideosListItems {
    // Shown when there are no videos.
    internal val empty_state_item: @Composable LazyItemScope.() -> Unit = {
        EmptyState()
    }

    // Bottom padding after the last item.
    internal val bottom_spacer_item: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(160.dp))
    }
}
