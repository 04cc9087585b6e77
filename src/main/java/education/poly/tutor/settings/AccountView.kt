/*
 * Renders an account screen where a signed-in user edits their nickname, picks a learning and an
 * interface locale, and signs out. AccountView reads the current user from AuthStore and keeps
 * local Compose state: the nickname draft, the in-flight flags and the last error. It launches its
 * suspend savers on a remembered coroutine scope. Each saver sends one field to
 * AuthApi.update_profile and writes the returned user back into AuthStore, and that stored user
 * drives what the screen shows. LanguageRows holds no state of its own; it reports picks upward
 * and shows a spinner or a check from a "field.code" key that saveLocale sets while a request
 * runs.
 */
package education.poly.tutor.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import education.poly.tutor.Haptics
import education.poly.tutor.I18n
import education.poly.tutor.Theme
import education.poly.tutor.auth.AuthApi
import education.poly.tutor.auth.AuthStore
import education.poly.tutor.bar.Icon
import education.poly.tutor.chat.Spinner
import education.poly.tutor.components.TutorIcons
import education.poly.tutor.hsl
import education.poly.tutor.press_button
import education.poly.tutor.reader.ConfirmDialog
import kotlinx.coroutines.launch

/** A full-screen account management view. */
@Composable
fun AccountView(on_back: () -> Unit) {
    val context = LocalContext.current
    val auth = AuthStore.shared(context)
    val scope = rememberCoroutineScope()
    // The draft is seeded from the stored username only when first remembered, so later changes to
    // auth.user do not overwrite what the user is typing.
    var username by remember { mutableStateOf(auth.user?.username ?: "") }
    var saving by remember { mutableStateOf(false) }
    // Holds the "field.code" key of the locale request in flight, for example
    // "mother_locale.zh-TW", and is null when idle; LanguageRows compares each row against it to
    // place the spinner.
    var savingField by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var showSignOut by remember { mutableStateOf(false) }

    // Validates the trimmed draft before any request: length 3 to 30 and only \w characters. For
    // example "  ab " trims to "ab", length 2, so it sets the too-short message and sends nothing.
    // A valid value clears the error in the same step.
    suspend fun saveNickname() {
        val trimmed = username.trim()
        error = when {
            trimmed.length < 3 -> I18n.t("nickname_too_short")
            trimmed.length > 30 -> I18n.t("nickname_too_long")
            !trimmed.matches(Regex("^\\w+$")) -> I18n.t("nickname_invalid_chars")
            else -> null
        }
        if (error != null) return
        // The saving flag disables the Save button and swaps its label for a spinner; finally
        // resets it whether the request succeeds or throws.
        saving = true
        try {
            save_profile_field(context, "username", trimmed)
        } catch (e: Exception) {
            // Any exception from the request or the store update is shown through its message,
            // which can be null and then hides the error text.
            error = e.message
        } finally {
            saving = false
        }
    }

    // Sets the row key before the request so only the tapped row spins. It clears the previous
    // error so an old message does not stay up during a new attempt.
    suspend fun saveLocale(field: String, code: String) {
        savingField = "$field.$code"
        error = null
        try {
            save_profile_field(context, field, code)
        } catch (e: Exception) {
            error = e.message
        } finally {
            // Only this row's own save clears the key: a later tap's spinner stays up.
            if (savingField == "$field.$code") savingField = null
        }
    }

    // Each pair is a locale code and its display label; the code is what gets sent and compared
    // with the user's stored locale.
    val learningLangs = listOf("zh-CN" to "中文 Chinese", "en" to "English")
    val motherLangs = listOf("en" to "English", "zh-CN" to "简体中文", "zh-TW" to "繁體中文")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.colors.background)
            .statusBarsPadding(),
    ) {
        SettingsHeader(I18n.t("account"), on_back)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Avatar + name
            Row(
                modifier = Modifier.padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .background(
                            brush = Brush.linearGradient(
                                listOf(
                                    hsl(218.0, 81.0, 45.0),
                                    hsl(240.0, 100.0, 60.0),
                                ),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The ?: operator falls back only on null, so the avatar letter comes from the
                    // username if one exists, then the email, then "?". An empty username is used
                    // as it stands.
                    val initial = auth.user?.username ?: auth.user?.email ?: "?"
                    BasicText(
                        initial.take(1).uppercase(),
                        style = TextStyle(color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold),
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The display name falls back from username to name to a dash.
                    BasicText(
                        auth.user?.username ?: auth.user?.name ?: "—",
                        style = TextStyle(color = Theme.colors.color, fontSize = 17.sp, fontWeight = FontWeight.Bold),
                    )
                    auth.user?.email?.let {
                        BasicText(
                            it,
                            style = TextStyle(color = Theme.colors.color_secondary, fontSize = 12.5.sp),
                        )
                    }
                }
            }

            // Nickname
            SettingsSection(I18n.t("nickname")) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicTextField(
                        value = username,
                        onValueChange = { username = it },
                        singleLine = true,
                        textStyle = TextStyle(color = Theme.colors.color, fontSize = 14.sp),
                        cursorBrush = SolidColor(Theme.colors.primary),
                        modifier = Modifier.weight(1f),
                        decorationBox = { inner ->
                            Box {
                                // The placeholder is drawn only while the draft is empty. inner()
                                // is drawn after it, so the editable text sits on top.
                                if (username.isEmpty()) {
                                    BasicText(
                                        "3-30 letters/numbers",
                                        style = TextStyle(color = Theme.colors.color_secondary, fontSize = 14.sp),
                                    )
                                }
                                inner()
                            }
                        },
                    )
                    // Only emptiness is checked here. A draft such as "ab" enables Save, and the
                    // length and character rules in saveNickname then reject it with an error.
                    val canSave = !saving && username.trim().isNotEmpty()
                    Box(
                        modifier = Modifier
                            .press_button(canSave) { scope.launch { saveNickname() } }
                            .padding(4.dp),
                    ) {
                        if (saving) {
                            Spinner(Theme.colors.color_secondary, 14.dp)
                        } else {
                            BasicText(
                                I18n.t("save"),
                                style = TextStyle(
                                    color = if (canSave) Theme.colors.primary else Theme.colors.color_secondary,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                ),
                            )
                        }
                    }
                }
            }

            // Languages
            SettingsSection(I18n.t("learning_language")) {
                // Both language sections share savingField, the scope and saveLocale. The field
                // string doubles as the key in the update_profile map and the prefix of the
                // spinner key.
                LanguageRows(
                    learningLangs,
                    field = "learning_locale",
                    current = auth.user?.learning_locale,
                    savingField = savingField,
                    onPick = { field, code -> scope.launch { saveLocale(field, code) } },
                )
            }
            SettingsSection(I18n.t("interface_language")) {
                LanguageRows(
                    motherLangs,
                    field = "mother_locale",
                    current = auth.user?.mother_locale,
                    savingField = savingField,
                    onPick = { field, code -> scope.launch { saveLocale(field, code) } },
                )
            }
            // One error line serves every action on the screen, so it shows the latest failure
            // from either the nickname or a locale save.
            if (error != null) {
                BasicText(error!!, style = TextStyle(color = Color.Red, fontSize = 12.5.sp))
            }

            // Sign out
            Box(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .press_button { showSignOut = true }
                    .clip(RoundedCornerShape(12.dp))
                    .background(Theme.colors.surface)
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    I18n.t("sign_out"),
                    style = TextStyle(color = Color.Red, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
    // The dialog is composed outside the scrolling column so it overlays the whole screen. Cancel
    // only hides it. Confirm hides it before calling sign_out.
    if (showSignOut) {
        ConfirmDialog(
            I18n.t("sign_out_confirm_body"),
            I18n.t("sign_out"),
            { showSignOut = false },
            {
                showSignOut = false
                auth.sign_out()
            },
        )
    }
}

/**
 * Sends one profile field (username, learning_locale or mother_locale) and stores the returned
 * user. The one save behind AccountView and the save-effect blocks; it throws on failure.
 */
internal suspend fun save_profile_field(context: Context, field: String, code: String) {
    val auth = AuthStore.shared(context)
    val u = AuthApi.update_profile(mapOf(field to code), auth.token)
    auth.update_user(u)
    // Runs only after update_profile returned, since an exception jumps past it. Any
    // learning code other than "en" sets word.show_pronunciation true: picking "zh-CN" gives true
    // and picking "en" gives false.
    if (field == "learning_locale") {
        SettingsStore.shared(context).update {
            it.copy(word = it.word.copy(show_pronunciation = code != "en"))
        }
    }
}

/**
 * Draws one tappable row per language with dividers between rows. The checked row follows current,
 * which comes from the stored user, so the check moves only after AuthStore holds the updated
 * user.
 */
@Composable
private fun LanguageRows(
    languages: List<Pair<String, String>>,
    field: String,
    current: String?,
    savingField: String?,
    onPick: (String, String) -> Unit,
) {
    Column {
        languages.forEachIndexed { idx, (code, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .press_button {
                        // Tapping the language that is already selected does nothing, with no
                        // haptic feedback and no request.
                        if (code != current) {
                            Haptics.tap()
                            onPick(field, code)
                        }
                    }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(label, style = TextStyle(color = Theme.colors.color, fontSize = 14.sp))
                Spacer(modifier = Modifier.weight(1f))
                // The spinner takes precedence over the check. While "zh-TW" is saving, that row
                // spins and the check stays on the old current code until the user updates.
                if (savingField == "$field.$code") {
                    Spinner(Theme.colors.color_secondary, 14.dp)
                } else if (code == current) {
                    Icon(TutorIcons.check, 14.dp, Theme.colors.primary)
                }
            }
            // Dividers go between rows and not after the last one; with three languages they
            // follow indexes 0 and 1.
            if (idx < languages.size - 1) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Theme.colors.border_color),
                )
            }
        }
    }
}
