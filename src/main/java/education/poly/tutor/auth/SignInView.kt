/*
 * Sign-in screen that RootView shows while no user is signed in. The user enters an email address
 * (or, where the region supports it, a phone number), asks for a code, then enters the code; a
 * successful verify hands the result to AuthStore.sign_in, and RootView then leaves this screen.
 * Where the region requires adult consent, a checkbox must be ticked before a code can be sent.
 */
package education.poly.tutor.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.RegionConfig
import education.poly.tutor.Theme
import education.poly.tutor.chat.Spinner
import education.poly.tutor.press_button
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every field here is kept with remember, so it survives recomposition but is dropped when the
 * screen leaves composition, and a fresh sign-in starts again at the email input step.
 */
@Composable
fun SignInView(authStore: AuthStore) {
    // The region drives whether the phone picker and consent checkbox appear, and supplies the
    // brand name and the two policy links at the bottom.
    val region = RegionConfig.current
    val scope = rememberCoroutineScope()
    // Only the segmented picker changes this, so in a region without phone sign-in the method
    // stays email.
    var method by remember { mutableStateOf(Method.email) }
    // Moves to the code step only after a send returns without throwing, and back to input only
    // through the change-address link.
    var step by remember { mutableStateOf(Step.input) }
    var address by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Only the checkbox row toggles this; switching method or going back from the code step leaves
    // it as it was.
    var consented by remember { mutableStateOf(false) }
    // While true, the send, verify and change-address presses are disabled and the action button
    // shows a spinner.
    var busy by remember { mutableStateOf(false) }
    // Null hides the red message; it is cleared at each submit, at a method switch and at
    // change-address.
    var error by remember { mutableStateOf<String?>(null) }

    // Runs one request with the busy flag set; any failure (an ApiError carries the server's
    // message) is shown and leaves the step unchanged.
    fun submit(request: suspend () -> Unit) {
        // The remembered scope is cancelled when this view leaves composition, and its state
        // writes run on the main thread; each request moves its network call to Dispatchers.IO
        // itself.
        scope.launch {
            busy = true
            error = null
            try {
                request()
            } catch (e: Exception) {
                // A failure whose message is null leaves error null, so nothing is shown for it.
                error = e.message
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons are re-enabled
                // after any outcome.
                busy = false
            }
        }
    }

    // Vertical scrolling lets the form be reached when its content is taller than the window.
    Column(
        Modifier.fillMaxSize().background(Theme.colors.background).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(top = 48.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BasicText(region.brand_name, style = TextStyle(color = Theme.colors.color, fontSize = 28.sp, fontWeight = FontWeight.Bold))
        BasicText(I18n.t("sign_in_title"), style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp))

        // The same label serves as the field's placeholder, so it follows the chosen method.
        val address_label = I18n.t(if (method == Method.phone) "sign_in_phone" else "sign_in_email")
        // Only one step is composed at a time; the address survives the switch so the code step
        // can show it.
        if (step == Step.input) {
            // Segmented picker, only where the region supports phone sign-in.
            if (region.supports_phone_sign_in) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Theme.colors.surface).padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    for ((value, label) in listOf(Method.phone to I18n.t("sign_in_phone"), Method.email to I18n.t("sign_in_email"))) {
                        val on = method == value
                        Box(
                            Modifier.weight(1f).press_button { Haptics.tap(); method = value; address = ""; error = null }
                                .clip(RoundedCornerShape(8.dp)).background(if (on) Theme.colors.background else Theme.colors.surface)
                                .padding(vertical = 8.dp),
                            Alignment.Center,
                        ) {
                            BasicText(label, style = TextStyle(color = if (on) Theme.colors.color else Theme.colors.color_secondary, fontSize = 13.5.sp))
                        }
                    }
                }
            }
            // The keyboard type is only a hint; nothing here checks the address's format, and it
            // is trimmed only when sent.
            Field(address, { address = it }, address_label, if (method == Method.phone) KeyboardType.Phone else KeyboardType.Email)
            // An adult confirms (or a parent or guardian consents) before a code can be sent.
            if (region.requires_adult_consent) {
                // The whole row, label included, toggles consent, not just the box.
                Row(
                    Modifier.fillMaxWidth().press_button { Haptics.tap(); consented = !consented },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(20.dp).clip(RoundedCornerShape(5.dp))
                            .background(if (consented) Theme.colors.primary else Theme.colors.background)
                            .border(1.5.dp, if (consented) Theme.colors.primary else Theme.colors.color_secondary, RoundedCornerShape(5.dp)),
                        Alignment.Center,
                    ) {
                        if (consented) BasicText("✓", style = TextStyle(color = Theme.colors.on_primary, fontSize = 13.sp, fontWeight = FontWeight.Bold))
                    }
                    BasicText(I18n.t("adult_consent"), style = TextStyle(color = Theme.colors.color, fontSize = 13.5.sp))
                }
            }
            val can_send = !busy && address.trim().isNotEmpty() && (consented || !region.requires_adult_consent)
            ActionButton(I18n.t("send_code"), can_send, busy) {
                // Captured at the press, so edits made while the request runs do not change the
                // address sent.
                val target = address.trim()
                submit {
                    withContext(Dispatchers.IO) {
                        if (method == Method.phone) AuthApi.send_sms_code(target) else AuthApi.send_email_code(target)
                    }
                    // Cleared before the code step appears so an earlier code does not carry over;
                    // reached only if the send did not throw, so a failed send stays on the input
                    // step.
                    code = ""
                    step = Step.code
                }
            }
        } else {
            // The trimmed address fills the message's "address" placeholder.
            BasicText(
                I18n.t("code_sent_to", mapOf("address" to address.trim())),
                style = TextStyle(color = Theme.colors.color_secondary, fontSize = 13.5.sp),
            )
            Field(code, { code = it }, I18n.t("verification_code"), KeyboardType.Number)
            // Blank input or a running request keeps verify disabled.
            val can_verify = !busy && code.trim().isNotEmpty()
            ActionButton(I18n.t("verify"), can_verify, busy) {
                // Both values are captured at the press, as in the send step.
                val target = address.trim()
                val entered = code.trim()
                submit {
                    val result = withContext(Dispatchers.IO) {
                        // Method can only change on the input step, so it matches the method the
                        // code was sent with.
                        if (method == Method.phone) AuthApi.verify_sms(target, entered) else AuthApi.verify_email(target, entered)
                    }
                    // Reached only when verify returns; a thrown failure skips sign-in and leaves
                    // the entered code in the field for another try.
                    authStore.sign_in(result)
                }
            }
            // Returns to input keeping the address and method; disabled while busy so the step
            // cannot change under a running request.
            Box(Modifier.press_button(enabled = !busy) { step = Step.input; code = ""; error = null }.padding(vertical = 4.dp)) {
                BasicText(I18n.t("change_address"), style = TextStyle(color = Theme.colors.primary, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold))
            }
        }
        // Shown under whichever step is current.
        error?.let { BasicText(it, style = TextStyle(color = Color.Red, fontSize = 12.5.sp)) }

        // The policy addresses are drawn as plain text, not as pressable links.
        BasicText(I18n.t("terms_of_service") + ": " + region.terms_url, style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp))
        BasicText(I18n.t("privacy_policy") + ": " + region.privacy_url, style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.sp))
    }
}

// A single-line field whose placeholder, shown while it is empty, is its label.
@Composable
private fun Field(value: String, on_change: (String) -> Unit, label: String, keyboard: KeyboardType) {
    BasicTextField(
        value = value,
        onValueChange = on_change,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        textStyle = TextStyle(color = Theme.colors.color, fontSize = 15.sp),
        cursorBrush = SolidColor(Theme.colors.primary),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Theme.colors.surface).padding(12.dp),
        decorationBox = { inner ->
            Box {
                // Drawn beneath the inner text in the same Box, and removed as soon as the value
                // has one character.
                if (value.isEmpty()) BasicText(label, style = TextStyle(color = Theme.colors.color_secondary, fontSize = 15.sp))
                inner()
            }
        },
    )
}

/**
 * The enabled flag gates the press and picks the colors; the busy flag only adds the spinner.
 */
@Composable
private fun ActionButton(label: String, enabled: Boolean, busy: Boolean, on_click: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().press_button(enabled = enabled, on_click = on_click)
            .clip(RoundedCornerShape(14.dp)).background(if (enabled) Theme.colors.primary else Theme.colors.surface)
            .padding(vertical = 13.dp),
        Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Callers pass enabled false while busy, so the spinner shows on the surface-colored,
            // disabled button.
            if (busy) Spinner(Theme.colors.on_primary, 14.dp)
            // While busy the label keeps the on-primary color, although the button is disabled, so
            // it matches the spinner beside it.
            BasicText(
                label,
                style = TextStyle(color = if (enabled || busy) Theme.colors.on_primary else Theme.colors.color_secondary,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}
