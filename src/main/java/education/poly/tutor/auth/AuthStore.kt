/*
 * Holds the signed-in session: the token is encrypted through Keystore, and the user profile is
 * stored as JSON in private shared preferences. Both are exposed as StateFlows. sign_in,
 * update_user, sign_out and init each finish with sync_learning_prefix, which pushes the
 * learning-language prefix into ChatStore. shared creates the single instance under a
 * double-checked lock, and current stays null until shared has run.
 */
package education.poly.tutor.auth

import android.content.Context
import education.poly.tutor.chat.ChatStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class AuthStore private constructor(private val appContext: Context) {
    /**
     * Keystore.get gives null when nothing is stored or decryption fails, so either case starts
     * signed out.
     */
    private val _token = MutableStateFlow(Keystore.get(appContext, token_key))
    val token_flow: StateFlow<String?> = _token.asStateFlow()
    val token: String? get() = _token.value

    private val _user = MutableStateFlow(load_user())
    val user_flow: StateFlow<AuthApi.AuthUser?> = _user.asStateFlow()
    val user: AuthApi.AuthUser? get() = _user.value

    val is_signed_in: Boolean get() = token != null

    init {
        // A token without a stored profile is treated as signed out.
        if (_token.value != null && _user.value == null) {
            // The Keystore entry is deleted as well, so the next launch also starts signed out.
            _token.value = null
            Keystore.delete(appContext, token_key)
        }
        sync_learning_prefix()
    }

    private fun sync_learning_prefix() {
        // For example, "zh-Hans" gives "zh" and "fr-FR" gives "en"; with no user or no learning
        // locale the prefix is null.
        val prefix = _user.value?.learning_locale?.let { if (it.startsWith("zh")) "zh" else "en" }
        ChatStore.preferred_learning_prefix = prefix
    }

    fun sign_in(result: AuthApi.VerifyResult) {
        // The in-memory flows change first. The preferences write uses apply, so it finishes in
        // the background.
        _token.value = result.token
        _user.value = result.user
        Keystore.set(appContext, token_key, result.token)
        prefs().edit().putString(user_key, result.user.to_json()).apply()
        sync_learning_prefix()
    }

    fun update_user(updated: AuthApi.AuthUser) {
        _user.value = updated
        prefs().edit().putString(user_key, updated.to_json()).apply()
        sync_learning_prefix()
    }

    /// Pull the authoritative profile from the server and persist it.
    /// Clears the session if the token is no longer valid; any other failure
    /// leaves the locally persisted user intact.
    suspend fun refresh_from_server() {
        // With no token, no network call is made.
        if (!is_signed_in) return
        try {
            // me reports errors only as "HTTP <code>", so the 401 check below matches it exactly.
            update_user(AuthApi.me(token))
        } catch (error: AuthApi.ApiError) {
            // Only an HTTP 401 signs the user out; other API errors are ignored.
            if (error.message == "HTTP 401") sign_out()
        } catch (_: Exception) {
            // Keep the cached signed-in state.
        }
    }

    fun sign_out() {
        _token.value = null
        _user.value = null
        Keystore.delete(appContext, token_key)
        prefs().edit().remove(user_key).apply()
        sync_learning_prefix()
    }

    private fun prefs() = appContext.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)

    /**
     * A profile that won't parse is treated as missing, which makes init drop the token too.
     */
    private fun load_user(): AuthApi.AuthUser? = prefs().getString(user_key, null)
        ?.let {
            try {
                AuthApi.AuthUser.from_json(JSONObject(it))
            } catch (_: Exception) {
                null
            }
        }

    companion object {
        private const val prefs_name = "tutor_auth"
        private const val token_key = "session_jwt"
        private const val user_key = "auth_user"

        @Volatile private var instance: AuthStore? = null
        val current: AuthStore? get() = instance
        fun shared(context: Context): AuthStore = instance ?: synchronized(this) {
            // The application context is kept, so the singleton never holds on to an activity.
            instance ?: AuthStore(context.applicationContext).also { instance = it }
        }
    }
}
