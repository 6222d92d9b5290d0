/*
 * Fixed table from chat code to the text or emoji shown for it.
 */
package ludo.game.core.util.chat

/** Chat codes: "m.." short texts, "e.." emojis. */
object ChatEmojis {
    /**
     * linkedMapOf keeps this order, so a list built from the keys puts m1 at index 0 and m12 at
     * index 11.
     */
    val messages: Map<String, String> = linkedMapOf(
        "m1" to "Hi!", "m2" to "Good luck!", "m3" to "Hurry up!", "m4" to "Nice move!",
        "m5" to "Oops!", "m6" to "Thanks!", "m7" to "Bad luck!", "m8" to "I'm coming for you!",
        "m9" to "So close!", "m10" to "Be right back", "m11" to "Good game!", "m12" to "Well played!",
        "e1" to "\uD83D\uDE00", "e2" to "\uD83D\uDE02", "e3" to "\uD83D\uDE0E", "e4" to "\uD83D\uDE22",
        "e5" to "\uD83D\uDE21", "e6" to "\uD83D\uDC4D", "e7" to "\uD83D\uDC4F", "e8" to "\u2764\uFE0F"
    )
}
