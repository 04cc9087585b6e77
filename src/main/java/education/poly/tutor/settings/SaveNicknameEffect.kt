/*
 * Builds the coroutine block that saves a nickname: saveNicknameBlock returns a lambda calling
 * save_nickname, which checks the input, sets savingNickname around the save and writes any error
 * text into errorMessage.
 */
package education.poly.tutor.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import education.poly.tutor.R
import education.poly.tutor.auth.AuthStore
import kotlinx.coroutines.CoroutineScope

/** Coroutine block launched by AccountView to save the nickname. */
internal fun saveNicknameBlock(
    auth: AuthStore,
    context: Context,
    nickname: MutableState<String>,
    errorMessage: MutableState<String>,
    savingNickname: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    save_nickname(auth, context, nickname, errorMessage, savingNickname)
}

/**
 * Saves the trimmed nickname, reporting a blank value or a failed
 * update through [errorMessage].
 */
private suspend fun save_nickname(
    auth: AuthStore,
    context: Context,
    nickname: MutableState<String>,
    errorMessage: MutableState<String>,
    savingNickname: MutableState<Boolean>,
) {
    val trimmed = nickname.value.trim()
    // Blank or whitespace-only input such as "  " stops here, so savingNickname stays false and no
    // save runs.
    if (trimmed.isBlank()) {
        errorMessage.value = context.getString(R.string.nickname_required)
        return
    }
    savingNickname.value = true
    errorMessage.value = ""
    // The trimmed value is saved as the "username" field, and runCatching turns any thrown error
    // into a failure result.
    val call = runCatching { save_profile_field(context, "username", trimmed) }
    if (call.isFailure) {
        errorMessage.value = context.getString(R.string.account_save_failed)
    }
    savingNickname.value = false
}
