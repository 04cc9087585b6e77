/*
 * Pairs an icon, optional tint and accessibility id with the callback one row action runs.
 */
package education.poly.tutor.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class SwipeRowAction(
    val icon: ImageVector,
    val tint: Color? = null,
    val accessibility_id: String? = null,
    val action: () -> Unit,
)
