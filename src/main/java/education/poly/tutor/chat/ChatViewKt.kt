package education.poly.tutor.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.bar.Icon
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.settings.SettingsStore
import java.util.Locale
import kotlin.math.abs

// Speech-rate choices and, for an existing chat, the delete row of the chat panel.
@Composable
fun ChatOptionsSheetContent(store: SettingsStore, model: ChatShellModel, showSpeedSheet: MutableState<Boolean>, showDeleteConfirm: MutableState<Boolean>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Theme.colors.surface)
            .padding(vertical = 8.dp),
    ) {
        BasicText(
            I18n.t("speech_rate"),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.sp),
        )
        // A stored rate that is not within 0.01 of any entry here, such as 1.25, leaves no row
        // highlighted.
        val rates = listOf(0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2)
        rates.forEach { rate ->
            // Compare with a tolerance since rates are doubles
            val selected = abs(store.settings.tts.speech_rate - rate) < 0.01
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The nested copy changes only speech_rate and keeps every other tts and
                        // settings field.
                        store.update { it.copy(tts = it.tts.copy(speech_rate = rate)) }
                        showSpeedSheet.value = false
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                BasicText(
                    String.format(Locale.US, "%.1fx", rate),
                    style = TextStyle(
                        color = if (selected) Theme.colors.primary else Theme.colors.color,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
        // The delete row appears only when the chat has an id.
        if (model.chat_id != null) {
            // A hairline divider separates the rate list from the delete row.
            Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Theme.colors.border_color))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // This row deletes nothing itself. It closes the speed sheet and raises
                        // the confirmation flag, so only one of the two is open at a time.
                        showSpeedSheet.value = false
                        showDeleteConfirm.value = true
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(TutorIcons.trash, 16.dp, Color.Red)
                BasicText(I18n.t("delete"), style = TextStyle(color = Color.Red, fontSize = 15.sp))
            }
        }
    }
}
