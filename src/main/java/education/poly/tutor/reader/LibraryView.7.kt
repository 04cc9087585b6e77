package education.poly.tutor.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.hsl

// Body of the confirm dialog and setters for the library screen's state.

@Composable
private fun confirmDialogContent(
    message: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String,
) {
    // Clip comes before background so the surface fill takes the rounded shape, and padding comes
    // after it so the 20dp inset stays inside the filled area.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Theme.colors.surface).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BasicText(message, style = TextStyle(color = Theme.colors.color, fontSize = 15.sp))
        // The buttons sit at the dialog's end edge, with cancel placed before confirm.
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Clickable is applied before padding, so the 8dp padding counts as part of the tap
            // target.
            BasicText(I18n.t("cancel"), style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp),
                modifier = Modifier.clickable { onCancel() }.padding(8.dp))
            // This color is fixed rather than taken from Theme.colors, so the confirm label looks
            // the same in every theme.
            BasicText(confirmLabel, style = TextStyle(color = hsl(4.0, 90.0, 55.0), fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                modifier = Modifier.clickable { onConfirm() }.padding(8.dp))
        }
    }
}

/**
 * Each setter replaces the whole value held by the state and merges nothing into it.
 */
private fun setCsvSetsFirst(s: MutableState<List<TextsStore.CsvSet>>, value: List<TextsStore.CsvSet>) { s.value = value }
private fun setOwnTextsFirst(s: MutableState<List<TextsStore.OwnText>>, value: List<TextsStore.OwnText>) { s.value = value }
private fun setFirstString(s: MutableState<String>, value: String) { s.value = value }

private fun setCsvSet(s: MutableState<TextsStore.CsvSet>, value: TextsStore.CsvSet) { s.value = value }
private fun setCsvSetsSecond(s: MutableState<List<TextsStore.CsvSet>>, value: List<TextsStore.CsvSet>) { s.value = value }
private fun setOwnText(s: MutableState<TextsStore.OwnText>, value: TextsStore.OwnText) { s.value = value }
private fun setSecondString(s: MutableState<String>, value: String) { s.value = value }
private fun setBook(s: MutableState<DiscoverBook>, value: DiscoverBook) { s.value = value }
private fun setCsvSetsThird(s: MutableState<List<TextsStore.CsvSet>>, value: List<TextsStore.CsvSet>) { s.value = value }
