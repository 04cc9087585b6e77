/*
 * Wraps a locale save in a coroutine block: saveLocaleBlock captures its arguments and returns a
 * lambda calling save_locale, which marks the field busy, clears the error, runs
 * save_profile_field and shows a failure message.
 */
package education.poly.tutor.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import education.poly.tutor.R
import education.poly.tutor.auth.AuthStore
import kotlinx.coroutines.CoroutineScope

/** Coroutine block launched by AccountView to save a locale field. */
internal fun saveLocaleBlock(
    field: String,
    code: String,
    auth: AuthStore,
    context: Context,
    savingField: MutableState<String?>,
    errorMessage: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    save_locale(auth, context, savingField, errorMessage, field, code)
}

private suspend fun save_locale(
    auth: AuthStore,
    context: Context,
    savingField: MutableState<String?>,
    errorMessage: MutableState<String>,
    field: String,
    code: String,
) {
    savingField.value = field
    errorMessage.value = ""
    val result = runCatching { save_profile_field(context, field, code) }
    // Cleared before the result is checked, so the busy marker ends on success and failure alike.
    savingField.value = null
    result.getOrElse {
        errorMessage.value = context.getString(R.string.account_save_failed)
        return
    }
}
