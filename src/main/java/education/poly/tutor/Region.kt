package education.poly.tutor

/**
 * Region the app is built for. Gate behavior with RegionConfig.current
 * rather than reading this directly.
 */

enum class Region {
    china,
    world;

    companion object {
        /**
         * The build's region (BuildConfig.TUTOR_REGION), and RegionConfig.current is built from this value.
         */
        val current: Region = valueOf(BuildConfig.TUTOR_REGION)
    }
}
