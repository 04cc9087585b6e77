/*
 * Renders instants as UTC ISO-8601 strings with millisecond precision.
 */
package education.poly.tutor.db

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * withZone is required because an Instant has no year or hour fields of its own; the Z is literal
 * text.
 */
private val iso_formatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun iso_now(): String {
    return iso_string(Instant.now())
}

fun iso_string(instant: Instant): String {
    return iso_formatter.format(instant)
}
