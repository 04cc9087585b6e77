package education.poly.tutor.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.hsl

@Composable
fun OptionsDialog(
    title: String,
    options: List<Pair<String, () -> Unit>>,
    on_dismiss: () -> Unit,
    destructive: Boolean = false,
) {
    Dialog(onDismissRequest = on_dismiss) {
        // Clip comes before background so the surface fill gets the rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Theme.colors.surface)
                .padding(vertical = 8.dp),
        ) {
            // With an empty title, no header row is drawn.
            if (title.isNotEmpty()) {
                BasicText(
                    title,
                    style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
            // Each row dismisses the dialog before running its action, so the dialog closes even
            // if the action throws. The padding comes after clickable, so the whole padded row
            // takes taps. The destructive flag recolours every option, not just one.
            options.forEach { (label, action) ->
                BasicText(
                    label,
                    style = TextStyle(
                        color = if (destructive) hsl(4.0, 90.0, 55.0) else Theme.colors.color,
                        fontSize = 15.sp,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { on_dismiss(); action() }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
            // Cancel is always appended and only dismisses, so an empty options list still leaves
            // a way out.
            BasicText(
                I18n.t("cancel"),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { on_dismiss() }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}

@Composable
fun ConfirmDialog(
    message: String,
    confirm_label: String,
    on_cancel: () -> Unit,
    on_confirm: () -> Unit,
) {
    // Back press or an outside tap counts as cancel.
    Dialog(onDismissRequest = on_cancel) {
        confirmDialogContent(message, on_cancel, on_confirm, confirm_label = confirm_label)
    }
}
