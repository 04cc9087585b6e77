package education.poly.tutor

/**
 * Everything that differs between regions. Call sites read a capability or
 * url value here instead of switching on the region themselves.
 */

data class RegionConfig(
    val home_sections: List<HomeSection>,

    val api_base: String,

    val brand_name: String,

    val supports_phone_sign_in: Boolean,

    // Whether an adult consent step is shown before a minor signs up.
    val requires_adult_consent: Boolean,

    val shows_catalog: Boolean
) {
    val chat_ws_url: String
        get() = api_base.replace("https://", "wss://").replace("http://", "ws://") + "/api/chat-ws"

    val terms_url: String
        get() = "$api_base/terms"

    val privacy_url: String
        get() = "$api_base/privacy"

    companion object {
        /**
         * Built once, when the companion is first accessed.
         */
        val current: RegionConfig = when (Region.current) {
            Region.china -> RegionConfig(
                home_sections = listOf(HomeSection.for_you, HomeSection.day_videos, HomeSection.continue_reading, HomeSection.recent),
                api_base = BuildConfig.DEV_SERVER_BASE.ifEmpty { "https://cn.learn.example" },
                brand_name = "示例 Learn",
                supports_phone_sign_in = true,
                requires_adult_consent = true,
                shows_catalog = false
            )
            Region.world -> RegionConfig(
                home_sections = listOf(HomeSection.for_you, HomeSection.continue_reading, HomeSection.day_videos, HomeSection.recent),
                api_base = BuildConfig.DEV_SERVER_BASE.ifEmpty { "https://learn.example" },
                brand_name = "Example Learn",
                supports_phone_sign_in = false,
                requires_adult_consent = false,
                shows_catalog = true
            )
        }
    }
}
