/*
 * Turns a forced or random roll into its value and the drawable that shows that face.
 */
package ludo.game.core.play.helper

import com.rr.ludoclassical.R
import ludo.game.core.model.GameStone
import ludo.game.core.util.AnimationHelper

/** Cowrie dice with the faces 1, 2, 3, 4 and 8. */
@Suppress("UNUSED_PARAMETER")
class DiceHelper2(selfStones: List<GameStone>, opponentStones: List<GameStone>) {

    /** [value, drawable id]; [forced] -1 rolls, 5 means 8 (how 8 travels), else used as given. */
    fun rollDice(isSelf: Boolean, forced: Int): IntArray {
        // -1 picks one of the five faces with equal chance from the shared randomizer; 5 is the
        // form 8 takes in messages.
        val value = when (forced) {
            -1 -> FACES[AnimationHelper.randomizer.randomInt(FACES.size)]
            5 -> 8
            else -> forced
        }
        // Any value other than 1 to 4 shows the 8 face.
        val drawable = when (value) {
            1 -> R.drawable.avd_dice_1
            2 -> R.drawable.avd_dice_2
            3 -> R.drawable.avd_dice_3
            4 -> R.drawable.avd_dice_4
            else -> R.drawable.avd_dice_8
        }
        return intArrayOf(value, drawable)
    }

    private companion object {
        val FACES = intArrayOf(1, 2, 3, 4, 8)
    }
}
