package education.poly.tutor

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.components.TutorIcons

// Non-blocking update nudge. Observes [UpdateNudge.available_build]; when it is
// non-null, shows one slim dismissible banner with an "update now" action.
@Composable
fun UpdateNudgeBanner() {
  // Nothing is shown while no newer build is available.
  val ui = UpdateNudge.available_build.collectAsState().value ?: return
  // The context is read during composition because the click lambdas can't read composition
  // locals. It is only read when a build is available.
  val ctx = LocalContext.current
  // A slim banner: info + one action, never blocking.
  Row(
    Modifier
      .padding(horizontal = 16.dp)
      .fillMaxWidth()
      .clip(RoundedCornerShape(14.dp))
      .background(Theme.colors.surface)
      .border(1.dp, Theme.colors.primary.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
      .padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // The null content description leaves this icon out of accessibility output.
    Image(TutorIcons.sparkles, null, Modifier.size(18.dp),
      colorFilter = ColorFilter.tint(Theme.colors.primary))
    // weight(1f) gives the text all the width left over, so the action pill and close icon keep
    // their natural size.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
      BasicText(
        I18n.t("nudge_update_available"),
        style = TextStyle(Theme.colors.color, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
      )
      // The body is capped at two lines with an ellipsis so the banner stays slim.
      BasicText(
        I18n.t("nudge_recommended_body"),
        style = TextStyle(Theme.colors.colorSecondary, fontSize = 11.5.sp),
        maxLines = 2, overflow = TextOverflow.Ellipsis,
      )
    }
    // Clip comes before clickable so the ripple stays inside the pill. Padding comes after
    // clickable so the 12dp/7dp padding is part of the tap target.
    Box(
      Modifier.clip(CircleShape).background(Theme.colors.primary)
        .clickable {
          // Open the install URL.
          ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(UpdateNudge.install_url)),
          )
        }
        .padding(horizontal = 12.dp, vertical = 7.dp)
        .testTag("nudge_update_now"),
      contentAlignment = Alignment.TopStart,
    ) {
      BasicText(
        I18n.t("nudge_update_now"),
        style = TextStyle(Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold),
      )
    }
    // Padding after clickable widens the tap target from 15dp to 23dp (4dp on each side), and the
    // clip keeps the ripple circular. The haptic tap fires before dismiss is called.
    Image(
      TutorIcons.xmark,
      I18n.t("dismiss"),
      Modifier
        .clip(CircleShape)
        .clickable { Haptics.tap(); UpdateNudge.dismiss(ctx) }
        .padding(4.dp)
        .size(15.dp)
        .testTag("nudge_dismiss"),
      colorFilter = ColorFilter.tint(Theme.colors.colorSecondary),
    )
  }
}
