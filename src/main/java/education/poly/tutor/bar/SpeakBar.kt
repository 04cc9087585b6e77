/*
 * Draws the bottom input bar for speaking or typing, driven entirely by a BarModel that is read
 * during composition and written back through its methods and fields. SpeakBar chooses one of
 * three rows: the reader row takes precedence over the speak or typing mode. It also layers a
 * gradient scrim behind the controls and places a toast, the attachment pickers and the day video
 * sheet on top. The orb and the typing row's mic use press handlers that call a start method on
 * press and the matching stop method once the press ends, whether it is released or cancelled.
 * Closing the on-screen keyboard is reported to the model as a tap outside the bar.
 */
package education.poly.tutor.bar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.press_button
import education.poly.tutor.Theme
import education.poly.tutor.hsl
import education.poly.tutor.chat.AttachmentPickers
import education.poly.tutor.chat.ChatShellModel
import education.poly.tutor.chat.PendingImagesRow
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.dayvideos.DayVideoCreate
import education.poly.tutor.dayvideos.DayVideoCreateSheet

/**
 * Renders nothing while model.hidden is set. Inside the Box, later children draw over earlier
 * ones, so the toast, pickers and sheet sit above the scrim and the row column.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SpeakBar(model: BarModel, modifier: Modifier = Modifier) {
	if (model.hidden) return
	Box(modifier.fillMaxWidth()) {
		// matchParentSize makes the scrim cover the whole bar, including the 44dp spacer above the
		// row. The gradient is transparent at the top, 90% opaque at 45% of the height, and fully
		// opaque at the bottom.
		Box(Modifier.matchParentSize().background(
			Brush.verticalGradient(
				0f to Theme.colors.background.copy(alpha = 0f),
				0.45f to Theme.colors.background.copy(alpha = 0.90f),
				1f to Theme.colors.background,
			)))
		val imeVisible = WindowInsets.isImeVisible
		// The remembered flag holds the previous keyboard state so the effect can spot a
		// visible-to-hidden change. It starts false, so the first run only records the current
		// state.
		var imeWasVisible by remember { mutableStateOf(false) }
		// Closing the keyboard counts as a tap outside the bar.
		LaunchedEffect(imeVisible) {
			// When the keyboard goes from true to false, tap_outside fires once. Going from false
			// to true only updates the flag.
			if (imeWasVisible && !imeVisible) model.tap_outside()
			imeWasVisible = imeVisible
		}
		Column(Modifier.fillMaxWidth()) {
			model.shell?.let { PendingImagesRow(it) }
			Spacer(Modifier.height(44.dp))
			// The bottom padding grows from 4dp to 14dp while the keyboard is shown.
			Box(Modifier.padding(horizontal = 16.dp).padding(bottom = if (imeVisible) 14.dp else 4.dp)) {
				if (model.reader_mode) ReaderRow(model)
				else when (model.mode) {
					BarMode.speak -> SpeakRow(model)
					BarMode.typing -> TypingRow(model)
				}
			}
		}
		// The toast is centred at the top of the bar and lifted 4dp, so it floats over the scrim
		// rather than the controls.
		model.toast?.let { ToastPill(it, Modifier.align(Alignment.TopCenter).offset(y = (-4).dp)) }
		AttachmentPickers(model)
		// The sheet is shown only when a shell and its chat_id both exist. Otherwise
		// show_day_video_sheet stays set but nothing appears. Dismissing the sheet clears the
		// flag, and the second callback runs on_open_day_videos only if it is non-null.
		if (model.show_day_video_sheet) {
			val shell = model.shell
			val chat_id = shell?.chat_id
			if (shell != null && chat_id != null) DayVideoCreateSheet(
				chat_id,
				shell.chat_photo_count,
				{ model.show_day_video_sheet = false },
				{ model.on_open_day_videos?.invoke() },
			)
		}
	}
}

/**
 * Draws nothing below DayVideoCreate.min_photos chat photos or without a chat id. Tapping it sets
 * show_day_video_sheet, which SpeakBar reads to open the sheet.
 */
@Composable
private fun DayVideoCtaButton(model: BarModel, shell: ChatShellModel, size: Dp) {
	// Offered only once the chat has enough photos.
	if (shell.chat_photo_count < DayVideoCreate.min_photos || shell.chat_id == null) return
	val idle = hsl(280.0, 55.0, 50.0).copy(alpha = 0.16f)
	Box(Modifier.size(size).clip(CircleShape).background(idle).press_button {
		Haptics.tap()
		model.show_day_video_sheet = true
	}, contentAlignment = Alignment.Center) {
		// The icon is 43% of the button: a 46dp button gives about 19.8dp, and a 42dp button about
		// 18.1dp.
		Image(imageVector = TutorIcons.clapper, contentDescription = "day_video_cta", modifier = Modifier.size(size * 0.43f), colorFilter = ColorFilter.tint(hsl(280.0, 60.0, 55.0)))
	}
}

@Composable
private fun SpeakRow(model: BarModel) {
	// The two side rows have equal weight, so the orb stays centred whatever they contain. Their
	// inner spacers push the side buttons in toward the orb.
	Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
		Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
			Spacer(Modifier.weight(1f))
			model.shell?.let { DayVideoCtaButton(model, it, 46.dp) }
			CircleIconButton(TutorIcons.plus, 46.dp, 20.dp, null, null, description = "attach") {
				Haptics.tap(); model.open_attachment_options()
			}
		}
		OrbView(model)
		Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
			// With a shell, the stop/keyboard pill plus the continue button is shown. Without one,
			// only a keyboard button that switches to typing is shown.
			model.shell?.let { TypeOrStopPill(model, it) } ?: CircleIconButton(TutorIcons.keyboard, 46.dp, 21.dp, null, null, description = "keyboard") { model.enter_typing() }
			Spacer(Modifier.weight(1f))
		}
	}
}

@Composable
private fun ReaderRow(model: BarModel) {
	// The row is aligned to the end with 22dp of end padding. A red stop button is added before
	// the 52dp orb only while the shell reports assistant_active.
	Row(
		Modifier.fillMaxWidth().padding(end = 22.dp),
		horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
		verticalAlignment = Alignment.CenterVertically,
	) {
		model.shell?.takeIf { it.assistant_active }?.let { shell ->
			CircleIconButton(TutorIcons.stop, 40.dp, 15.dp, Color.hsl(4f, 0.9f, 0.55f), null, description = "stop") {
				shell.stop_assistant(); Haptics.tap()
			}
		}
		OrbView(model, 52.dp)
	}
}

@Composable
private fun TypeOrStopPill(model: BarModel, shell: ChatShellModel, modifier: Modifier = Modifier) {
	Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
		// While the assistant is active, the stop button takes the keyboard button's place, so
		// typing can't be entered from this pill until the assistant stops.
		if (shell.assistant_active) CircleIconButton(TutorIcons.stop, 46.dp, 17.dp, Color.hsl(4f, 0.9f, 0.55f), null, description = "stop") {
			shell.stop_assistant(); Haptics.tap()
		}
		else CircleIconButton(TutorIcons.keyboard, 46.dp, 21.dp, null, null, description = "keyboard") { model.enter_typing() }
		ContinueQueueButton(model, shell)
	}
}

@Composable
private fun TypingRow(model: BarModel) {
	// The FocusRequester survives recomposition. LaunchedEffect(Unit) runs once when the row
	// enters composition, so the field takes focus each time the bar switches into typing mode.
	val fr = remember { FocusRequester() }
	LaunchedEffect(Unit) { fr.requestFocus() }
	Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
		CircleIconButton(TutorIcons.plus, 42.dp, 18.dp, null, null, description = "attach") { Haptics.tap(); model.open_attachment_options() }
		model.shell?.let { DayVideoCtaButton(model, it, 42.dp) }
		Row(Modifier.weight(1f).heightIn(min = 42.dp).clip(RoundedCornerShape(22.dp)).background(Theme.colors.surface).padding(start = 16.dp, end = 5.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.Bottom) {
			Box(Modifier.weight(1f).padding(vertical = 6.dp), contentAlignment = Alignment.CenterStart) {
				// The placeholder is drawn in the same box under the field and only while the text
				// is empty, so it disappears with the first character.
				if (model.text.isEmpty()) BasicText(I18n.t("type_placeholder"), style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp))
				BasicTextField(value = model.text, onValueChange = { model.text = it }, modifier = Modifier.fillMaxWidth().focusRequester(fr), textStyle = TextStyle(color = Theme.colors.color, fontSize = 15.sp), maxLines = 5, cursorBrush = SolidColor(Theme.colors.primary))
			}
			// The mic's press handler starts and stops dictation. While model.dictating is set,
			// the button grows to 1.06x and fills with the primary colour.
			Box(
				Modifier.size(34.dp).scale(if (model.dictating) 1.06f else 1f)
					.clip(CircleShape)
					.background(if (model.dictating) Theme.colors.primary else Color.Transparent)
					.pointerInput(Unit) { detectTapGestures(onPress = typingRowPressHandler(model)) },
				contentAlignment = Alignment.Center,
			) { Icon(TutorIcons.mic, 17.dp, if (model.dictating) Theme.colors.on_primary else Theme.colors.color_secondary, "dictate") }
		}
		// Send appears when there is text or at least one pending image. A missing shell counts as
		// no images. It fades and scales in from 0.8 over 160ms.
		val show_send = model.text.isNotEmpty() || model.shell?.pending_images?.isNotEmpty() == true
		AnimatedVisibility(visible = show_send, enter = fadeIn(tween(160)) + scaleIn(tween(160), 0.8f), exit = fadeOut(tween(160)) + scaleOut(tween(160), 0.8f)) {
			Box(Modifier.size(42.dp).press_button { model.send_text() }.clip(CircleShape).background(Theme.colors.primary), contentAlignment = Alignment.Center) {
				Icon(TutorIcons.arrow_up, 19.dp, Theme.colors.on_primary, "send")
			}
		}
	}
}

@Composable
fun OrbView(model: BarModel, size: Dp = 78.dp) {
	// The orb grows to 1.08x over 120ms while model.holding is set, and its shadow deepens from
	// 11dp to 20dp.
	val scale by animateFloatAsState(if (model.holding) 1.08f else 1f, tween(120), label = "orb_scale")
	Box(Modifier.size(size), contentAlignment = Alignment.Center) {
		// Two radial glow rings sit behind the orb, an inner one and a wider, fainter outer one.
		// Both grow and brighten with model.glow_level.
		GlowRing(model, size, base_opacity = 0.30f, opacity_gain = 0.55f, base_scale = 0.90f, scale_gain = 1.10f)
		GlowRing(model, size, base_opacity = 0.15f, opacity_gain = 0.35f, base_scale = 1.15f, scale_gain = 1.90f)
		Box(Modifier.size(size).scale(scale).shadow(if (model.holding) 20.dp else 11.dp, CircleShape, ambientColor = Theme.colors.glow, spotColor = Theme.colors.glow).clip(CircleShape).background(Brush.linearGradient(listOf(Theme.colors.orb_top, Theme.colors.orb_bottom)))
			.pointerInput(Unit) { detectTapGestures(onPress = orbViewPressHandler(model)) }, contentAlignment = Alignment.Center) { Icon(TutorIcons.mic, 30f * size / 78f, Color.White, "orb") }
	}
}

@Composable
private fun GlowRing(model: BarModel, size: Dp, base_opacity: Float, opacity_gain: Float, base_scale: Float, scale_gain: Float) {
	// The ring is 146/78 of the orb size, so 146dp for a 78dp orb. requiredSize lets it exceed the
	// orb's box instead of being clamped to it.
	val ring = 146f * size / 78f
	// A ring is hidden (alpha 0) when the orb is not held and glow_level is 0.01 or less.
	val visible = model.holding || model.glow_level > 0.01f
	// For example, glow_level 0.5 on the inner ring gives scale 0.90 + 0.5 × 1.10 = 1.45 and alpha
	// 0.30 + 0.5 × 0.55 = 0.575.
	Box(Modifier.requiredSize(ring).scale(base_scale + model.glow_level * scale_gain).alpha(if (visible) base_opacity + model.glow_level * opacity_gain else 0f).background(Brush.radialGradient(listOf(Theme.colors.glow, Color.Transparent))))
}

@Composable
fun CircleIconButton(icon: ImageVector, size: Dp, icon_size: Dp, tint: Color? = null, background: Color? = null, modifier: Modifier = Modifier, description: String? = null, on_click: () -> Unit) {
	// A null background or tint falls back to the theme's surface and secondary colours.
	Box(modifier.size(size).press_button(on_click = on_click).clip(CircleShape).background(background ?: Theme.colors.surface), contentAlignment = Alignment.Center) {
		Icon(icon, icon_size, tint ?: Theme.colors.color_secondary, description)
	}
}

@Composable
// description: the icon's accessibility id, for icon-only buttons.
fun Icon(vector: ImageVector, size: Dp, tint: Color, description: String? = null) {
	Image(imageVector = vector, contentDescription = description, modifier = Modifier.size(size), colorFilter = ColorFilter.tint(tint))
}

@Composable
private fun ToastPill(message: String, modifier: Modifier = Modifier) {
	// RoundedCornerShape(50) means 50 percent corners, which turns the box into a pill at any
	// width.
	Box(modifier.shadow(9.dp, RoundedCornerShape(50)).clip(RoundedCornerShape(50)).background(Theme.colors.surface).padding(horizontal = 16.dp, vertical = 8.dp)) {
		BasicText(text = message, style = TextStyle(color = Theme.colors.color, fontSize = 13.sp))
	}
}

// Hold-to-talk on the orb: press starts, release or cancel stops and sends.
fun orbViewPressHandler(model: BarModel): suspend PressGestureScope.(Offset) -> Unit = {
	model.press_orb()
	tryAwaitRelease()
	model.release_orb()
}

// Dictation with the typing row's mic: press starts, release or cancel stops.
fun typingRowPressHandler(model: BarModel): suspend PressGestureScope.(Offset) -> Unit = {
	model.press_input_mic()
	tryAwaitRelease()
	model.release_input_mic()
}
