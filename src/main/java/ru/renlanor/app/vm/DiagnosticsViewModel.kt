package ru.renlanor.app.vm

import java.io.InputStream
import java.time.Year

// Rough mileage guess: 12 500 km per year of age, counting at most 20 years.
internal fun estimateProbegKmFromYear(year: Int): Int {
    val currentYear = Year.now().value
    val age = (currentYear - year).coerceAtLeast(0)
    val cappedAge = minOf(age, 20)
    // A 4-year-old car gives 50 000. The current or a future year gives 0, which is raised to 1.
    return (cappedAge * 12_500).coerceIn(1, 250_000)
}

internal fun readAllBytes(input: InputStream?): ByteArray? = input?.use { it.readBytes() }
