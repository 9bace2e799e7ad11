/*
 * Turns epoch milliseconds into display strings using the system time zone and default locale. The
 * two label functions return "" for zero or negative input, but `localDayKey` does not.
 */
package iris.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** "29. dezember" (this year) or "29. dezember, 2025" (other years). */
fun formatDayLabel(epochMillis: Long): String {
    if (epochMillis <= 0L) return ""
    val zone = ZoneId.systemDefault()
    val date = Instant.ofEpochMilli(epochMillis).atZone(zone)
    // The current year is taken in the same zone, so the year is left out only for dates in this
    // year.
    val year = Instant.now().atZone(zone).year
    val pattern = if (date.year == year) "d. MMMM" else "d. MMMM, yyyy"
    return DateTimeFormatter.ofPattern(pattern, Locale.getDefault()).format(date)
}

/** "14:32" — 24h, locale default. */
fun formatTime(epochMillis: Long): String {
    if (epochMillis <= 0L) return ""
    val date = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault())
    return DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()).format(date)
}

/** Stable yyyy-MM-dd for grouping messages by day (locale-independent). */
fun localDayKey(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate().toString()

fun nowMillis(): Long = System.currentTimeMillis()
