package education.poly.tutor.chat

/// The three allowance/ceiling sentinel strings, one per usage-limit
/// category.  Interception routes on the exact string.
object UsageLimitSentinels {
    private const val FREE_ALLOWANCE_EXHAUSTED = "free_allowance_exhausted"
    private const val USAGE_CEILING_REACHED = "usage_ceiling_reached"
    private const val MONTHLY_USAGE_CAP_REACHED = "monthly_usage_cap_reached"

    /**
     * Matching against this set is exact and case-sensitive, applied after trimming the incoming
     * turn.
     */
    val all: Set<String> = setOf(
        FREE_ALLOWANCE_EXHAUSTED,
        USAGE_CEILING_REACHED,
        MONTHLY_USAGE_CAP_REACHED,
    )
}
