package education.poly.tutor.dayvideos

import android.content.Context
import android.content.SharedPreferences

/**
 * The voices that can narrate a day video. A voice the user picks for a day can be remembered
 * in shared preferences and is then offered as the preferred override.
 *
 * The chat voice setting may carry a "qwen:" marker; it is stripped before the value is
 * compared with the narration voice ids.
 */
object DayVideoVoices {
   /**
    * Also the first id in narration_voices, so the final fallback of resolve_narration_voice is
    * itself a narration voice.
    */
   const val default_voice = "loongeva_v3.6"

   val narration_voices = listOf(
      DayVideoNarrationVoice("loongeva_v3.6", "Eva", "voice_eva_desc"),
      DayVideoNarrationVoice("longanfengyue", "Faye", "voice_faye_desc"),
      DayVideoNarrationVoice("loongmary", "Mary", "voice_mary_desc"),
      DayVideoNarrationVoice("loongjohn", "John", "voice_john_desc"),
   )

   private var prefs: SharedPreferences? = null
   private const val preference_key = "day_video_voice"

   fun prepare(context: Context) {
      // Only the first call takes effect, and later contexts are ignored. The application context
      // keeps this object from holding on to an activity.
      if (prefs == null) prefs = context.applicationContext
         .getSharedPreferences("day_video_voices", Context.MODE_PRIVATE)
   }

   fun is_narration_voice(voice: String): Boolean = narration_voices.any { it.id == voice }

   /**
    * Precedence: an explicit override when it is a narration voice, then the chat voice setting
    * (with "qwen:" removed) when it is a narration voice, then [default_voice].
    */
   fun resolve_narration_voice(override: String?, chat_voice_setting: String?): String {
      if (override != null && is_narration_voice(override)) return override
      // Every "qwen:" occurrence is removed, not just a leading one, so "qwen:loongmary" becomes
      // "loongmary". A null setting becomes "", which matches no id.
      val from_chat = (chat_voice_setting ?: "").replace("qwen:", "")
      if (is_narration_voice(from_chat)) return from_chat
      return default_voice
   }

   /**
    * Null before prepare or when nothing was remembered. The value is not checked against
    * narration_voices here.
    */
   val preferred_override: String?
      get() = prefs?.getString(preference_key, null)

   /** Remember a day-selected voice as the preferred override; does nothing before [prepare]. */
   fun remember_preference(voice: String) {
      // Before prepare nothing is saved. apply() writes asynchronously.
      prefs?.edit()?.putString(preference_key, voice)?.apply()
   }
}
