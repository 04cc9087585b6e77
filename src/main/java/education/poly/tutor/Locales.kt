package education.poly.tutor

import education.poly.tutor.auth.AuthApi

/**
 * Resolves a user's `(learning, mother)` language pair from explicit user choices,
 * falling back to a default derived from the UI locale or the build region.
 */
object Locales {
    /** Simplified Chinese. */
    const val simplified_chinese = "zh-CN"

    /** Traditional Chinese. */
    const val traditional_chinese = "zh-TW"

    /** English. */
    const val english = "en"

    /**
     * Inside this object, Pair means this class, not kotlin.Pair.
     */
    data class Pair(val learning: String, val mother: String)

    /** The supported locale codes. */
    val supported = listOf(english, simplified_chinese, traditional_chinese)

    /** The code itself when it is one of [supported], otherwise `null`. */
    fun normalize(code: String?): String? = if (code != null && code in supported) code else null

    /**
     * Default `(learning, mother)` when nothing else is known: a supported UI locale
     * decides first, otherwise the build region.
     */
    fun default_pair(ui_locale: String?, china_build: Boolean): Pair {
        // No else branch: a null or unsupported UI locale falls through to the region default.
        when (normalize(ui_locale)) {
            english -> return Pair(simplified_chinese, english) // EN UI → learn ZH (EN mother)
            simplified_chinese -> return Pair(english, simplified_chinese) // ZH-CN UI → learn EN
            traditional_chinese -> return Pair(english, traditional_chinese) // ZH-TW UI → learn EN
        }
        // A China build defaults to learning English with Simplified Chinese as the mother tongue;
        // others get the reverse.
        return if (china_build) Pair(english, simplified_chinese) else Pair(simplified_chinese, english)
    }

    /**
     * Resolve `(learning, mother)`. Each side is normalized independently; a missing or
     * unsupported side falls back to the default pair, and a fallback mother equal to the
     * learning language is replaced by its counterpart.
     */
    fun resolve(
        user_learning: String?,
        user_mother: String?,
        ui_locale: String?,
        china_build: Boolean,
    ): Pair {
        // The default pair depends on I18n.locale via of(), so it changes after the UI language
        // changes.
        val d = default_pair(ui_locale, china_build)
        val learning = normalize(user_learning) ?: d.learning
        // e.g. learning "en" chosen, no mother, English UI: the default mother "en" equals
        // learning, so the counterpart "zh-CN" is used. A mother the user chose is kept even when
        // it equals learning.
        val mother = normalize(user_mother) ?: if (d.mother != learning) d.mother else counterpart(learning)
        return Pair(learning, mother)
    }

    /**
     * The resolved pair for [user], using the current UI locale and build region.
     */
    fun of(user: AuthApi.AuthUser?): Pair = resolve(
        user_learning = user?.learning_locale,
        user_mother = user?.mother_locale,
        ui_locale = I18n.locale,
        china_build = Region.current == Region.china,
    )

    /** The learning language for [user]. */
    fun learning_of(user: AuthApi.AuthUser?): String = of(user).learning

    /** The mother tongue for [user]. */
    fun mother_of(user: AuthApi.AuthUser?): String = of(user).mother

    /** Chinese → English; anything else → Simplified Chinese. */
    private fun counterpart(locale: String): String =
        if (locale.startsWith("zh")) english else simplified_chinese
}
