/*
 * Holds the active UI string table and locale; the locale is exposed as a StateFlow so composables
 * can react to language changes. prepare binds the application context and restores the saved
 * choice, then builds the table. Until prepare runs, load returns nothing, so t gives back raw
 * keys. apply resolves a locale through normalize, merges it over English and publishes it; choose
 * saves a selection and reapplies.
 */
package education.poly.tutor

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * 界面字符串子系统。从 assets 的 `locales/common` 与 `locales/rn` 读取 `<locale>.json`，
 * 以英文为底，再叠加当前语言的非空条目。
 */
object I18n {
    private const val prefs_name = "tutor_i18n"
    private const val chosen_key = "ui_locale"

    private val locale_state = MutableStateFlow("en")
    val locale_flow: StateFlow<String> = locale_state.asStateFlow()
    val locale: String get() = locale_state.value

    /** 用户显式选择的界面语言；未选择时为 null。 */
    val chosen: String? get() = chosen_locale

    /** 当前生效的字符串表（英文底 + 当前语言覆盖）。 */
    @Volatile
    private var strings: Map<String, String> = emptyMap()

    /**
     * 绑定应用上下文、读取已保存的选择并应用语言。幂等。
     */
    fun prepare(context: Context) {
        // The bound context doubles as the prepared flag, so a second call never rereads
        // preferences.
        if (app_context != null) return
        app_context = context.applicationContext
        chosen_locale = prefs()?.getString(chosen_key, null)
        apply(null)
    }

    /** 用户选择界面语言：规范化（不支持时回落英文）、持久化并重新应用。 */
    fun choose(locale: String) {
        chosen_locale = Locales.normalize(locale) ?: Locales.english
        prefs()?.edit()?.putString(chosen_key, chosen_locale)?.apply()
        apply(null)
    }

    private var app_context: Context? = null
    @Volatile
    private var chosen_locale: String? = null

    private fun prefs(): SharedPreferences? =
        app_context?.getSharedPreferences(prefs_name, Context.MODE_PRIVATE)

    /** 应用界面语言；[raw_locale] 为 null 时按用户选择或地区默认决定。 */
    fun apply(raw_locale: String?) {
        val effective = normalize(raw_locale)
        // English is loaded as the base, so any key the target locale lacks or leaves empty keeps
        // its English text. Example: a zh-CN file with "hello": "" still shows the English hello.
        val merged = load(Locales.english).toMutableMap()
        if (effective != Locales.english) {
            // 只用非空译文覆盖英文底。
            for ((key, value) in load(effective)) {
                if (value.isNotEmpty()) merged[key] = value
            }
        }
        // The table is replaced before the locale is published, so a collector reacting to the new
        // locale reads the matching strings.
        strings = merged
        locale_state.value = effective
    }

    /** 按键取字符串；缺失时返回键本身。 */
    fun t(key: String): String = strings[key] ?: key

    /** 取字符串并替换 `{name}` 占位符。 */
    fun t(key: String, substitutions: Map<String, String>): String {
        var value = t(key)
        for ((name, replacement) in substitutions) value = value.replace("{$name}", replacement)
        return value
    }

    /** 语言代码对应的显示名称（`lang_*` 键）；未知代码原样返回。 */
    fun language_name(code: String): String = when {
        // The Traditional forms are tested first because zh-TW and zh-Hant would also match the
        // plain zh prefix.
        code.startsWith("zh-TW") || code.startsWith("zh-Hant") -> t("lang_zh_tw")
        code.startsWith("zh") -> t("lang_zh_cn")
        code.startsWith("en") -> t("lang_en")
        else -> code
    }

    /**
     * 显式值优先（不支持的 zh* → zh-CN，其余 → en），其次用户选择，最后按地区默认。
     */
    private fun normalize(raw: String?): String {
        if (raw != null) {
            // Example: "zh-HK" is not supported but starts with zh, so it becomes zh-CN; "fr"
            // becomes en.
            if (raw in Locales.supported) return raw
            if (raw.startsWith("zh")) return Locales.simplified_chinese
            return Locales.english
        }
        chosen_locale?.let { return it }
        return if (Region.current == Region.china) Locales.simplified_chinese else Locales.english
    }

    // ── load ────────────────────────────────────────────────────────────────

    /**
     * 读取某语言在 `common` 与 `rn` 两个目录下的 JSON，只取字符串值；
     * 读取或解析失败的文件跳过。
     */
    private fun load(locale: String): Map<String, String> {
        // Before prepare there is no context, so apply builds an empty table and t returns keys.
        val context = app_context ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        for (dir in listOf("common", "rn")) {
            val root = try {
                val json = context.assets.open("locales/$dir/$locale.json").bufferedReader().use { it.readText() }
                JSONObject(json)
            } catch (_: Exception) {
                // A missing or malformed file skips only that directory. When a key appears in
                // both files, the rn value wins because rn is read second.
                continue
            }
            for (key in root.keys()) {
                val value = root.opt(key)
                if (value is String) result[key] = value
                // 非字符串值跳过
            }
        }
        return result
    }
}
