package ludo.game.core.util

import android.content.Context
import java.util.Random

/** Every random choice of the app; a test may pass a seeded [Random]. */
class Randomizer(private val random: Random = Random()) {
    /**
     * bound must be positive; nextInt(0) throws IllegalArgumentException.
     */
    fun randomInt(bound: Int): Int = random.nextInt(bound)

    @Suppress("UNUSED_PARAMETER")
    fun randomName(context: Context): String = NAMES[random.nextInt(NAMES.size)]

    private companion object {
        val NAMES = arrayOf(
            "Arjun", "Maya", "Ravi", "Priya", "Karan", "Anita", "Vikram", "Neha",
            "Sam", "Lena", "Omar", "Sofia", "Tom", "Aisha", "Leo", "Nina"
        )
    }
}
