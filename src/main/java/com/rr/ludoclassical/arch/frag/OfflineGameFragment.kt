/*
 * Runs a local game on one screen. onViewCreated picks the seats for the chosen player count and
 * adds four stone views per seat to the board; initBoard, run half a second later, places the
 * stones and gives P1 the first turn. Each turn goes rollDice, onDiceRolled (moves from
 * AnimationHelper.calculateMoves), selectStone, one hop per box of the path, then endMove, which
 * sends a killed stone home, checks for a win and calls setTurn. The canRollDice flag and the
 * moves map let only the seat whose turn it is roll once and move one stone.
 */
package com.rr.ludoclassical.arch.frag

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isInvisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.utils.UiUtils
import ludo.game.core.model.GameBox
import ludo.game.core.model.GameStone
import ludo.game.core.model.StoneMoveInfo
import ludo.game.core.play.helper.DiceHelper2
import ludo.game.core.play.helper.GameSession
import ludo.game.core.types.MoveType
import ludo.game.core.types.StoneState
import ludo.game.core.util.AnimationHelper

/**
 * Two to four players on one phone. Seats count quarter turns clockwise from the bottom: P1
 * (bottom), P2, P3 (top), P4; two players take P1 and P3. Each seat rolls its own dice and taps its
 * own stones. Stone views are tagged "P<seat>-<number>".
 */
class OfflineGameFragment : Fragment() {

    private val args: OfflineGameFragmentArgs by navArgs()
    private val uiHandler = Handler(Looper.getMainLooper())
    private val diceHelper = DiceHelper2(emptyList(), emptyList())
    private lateinit var parentActivity: ContainerActivity
    private lateinit var gameBoxList: List<GameBox>
    private lateinit var seats: List<Int>
    /**
     * Keyed by seat 0..3; only seats in play have an entry.
     */
    private val stoneViews = HashMap<Int, List<ImageView>>()
    private var stones: Map<Int, List<GameStone>> = emptyMap()
    /**
     * Stone number to its possible move for the current roll; empty whenever no stone may be
     * tapped.
     */
    private var moves: Map<Int, StoneMoveInfo> = emptyMap()
    /**
     * An index into seats, not a seat: with two players, turn 1 is seat 2 (P3).
     */
    private var turn = 0
    private var diceValue = 0
    private var canRollDice = false
    private val seat get() = seats[turn]

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentActivity = context as ContainerActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_offline_game, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = UiUtils.showConfirmDialog(
                parentActivity, getString(R.string.leave_game), getString(R.string.leave_game_msg), { goHome() }, {}
            )
        })
        // Seat 0 is in every list, which initBoard relies on when it reads seat 0's first stone
        // view.
        seats = when (args.numOfPlayers) {
            2 -> listOf(0, 2)
            3 -> listOf(0, 1, 2)
            else -> listOf(0, 1, 2, 3)
        }
        val board = view.findViewById<FrameLayout>(R.id.id_board)
        // Each stone view is 28 dp square, turned into pixels for the screen's density.
        val size = (28 * resources.displayMetrics.density).toInt()
        for (s in 0..3) {
            val dice = view.findViewById<ImageView>(DICE[s])
            // Dice of empty seats stay hidden but keep their place in the layout.
            dice.isInvisible = s !in seats
            if (s !in seats) continue
            // Every seat's dice and stones take taps; rollDice and selectStone drop taps from a
            // seat whose turn it is not.
            dice.setOnClickListener { rollDice(s, dice) }
            stoneViews[s] = (1..4).map { n ->
                ImageView(parentActivity).apply {
                    setImageResource(STONES[s])
                    tag = "P${s + 1}-$n"
                    setOnClickListener { selectStone(s, n) }
                    board.addView(this, size, size)
                }
            }
        }
        // the board is measured once it is laid out
        uiHandler.postDelayed({ initBoard() }, 500L)
    }

    private fun initBoard() {
        if (!UiUtils.isFragmentActive(this)) return
        // Also runs from gameOver for another round, so boxes, stones and turn are all rebuilt
        // here.
        gameBoxList = AnimationHelper.createGameBoxes(requireView().findViewById(R.id.id_game_map), stoneViews.getValue(0)[0])
        // each seat's stones start on the four cells of its box 1
        stones = seats.associateWith { s ->
            val cells = gameBoxList[AnimationHelper.seatBox(1, s) - 1].cells
            stoneViews.getValue(s).mapIndexed { i, view ->
                view.x = cells[i].point.x.toFloat()
                view.y = cells[i].point.y.toFloat()
                GameStone(i + 1, view, 1, s == 0, s).also { it.cell = cells[i]; cells[i].stone = it }
            }
        }
        // Set to the last index so that setTurn(true) wraps to 0: with three seats, (2 + 1) % 3 is
        // 0 and P1 rolls first.
        turn = seats.size - 1
        setTurn(true)
    }

    /** Gives the dice to the next seat, or again to the same seat when [next] is false. */
    private fun setTurn(next: Boolean) {
        if (!UiUtils.isFragmentActive(this)) return
        // With next false the same seat keeps the dice, as after a kill.
        if (next) turn = (turn + 1) % seats.size
        canRollDice = true
        // The seat to roll gets a fully opaque dice; the others are dimmed to 0.3.
        for (s in seats) requireView().findViewById<View>(DICE[s]).alpha = if (s == seat) 1f else 0.3f
        // The label shows the turn's place in the seat order, so with two players the top seat P3
        // shows as 2.
        requireView().findViewById<TextView>(R.id.id_turn_label).text = getString(R.string.offline_turn, turn + 1)
    }

    private fun rollDice(s: Int, dice: ImageView) {
        // Cleared here and set again only by setTurn, so taps during the dice animation or the
        // move are dropped.
        if (!canRollDice || s != seat) return
        canRollDice = false
        // result[0] is the rolled value and result[1] the drawable of the dice animation.
        val result = diceHelper.rollDice(true, -1)
        diceValue = result[0]
        parentActivity.viewModel.setGameState(0)
        dice.setImageDrawable(parentActivity.getDrawable(result[1]))
        (dice.drawable as AnimatedVectorDrawable).start()
        // The two-second wait lets the dice animation play before moves are worked out.
        uiHandler.postDelayed({ onDiceRolled() }, 2000L)
    }

    private fun onDiceRolled() {
        if (!UiUtils.isFragmentActive(this)) return
        val own = stones.getValue(seat)
        // Moves are computed against the stones of every other seat, which are the possible kill
        // targets.
        moves = AnimationHelper.calculateMoves(own, stones.filterKeys { it != seat }.values.flatten(), gameBoxList, diceValue)
        when (moves.size) {
            0 -> setTurn(true)
            // A single possible move is made without a tap.
            1 -> selectStone(seat, moves.keys.first())
            // the player taps one of the pulsing stones
            else -> moves.keys.forEach { AnimationHelper.scaleStone(own[it - 1].view, 100, 1.8f, 1.8f) }
        }
    }

    private fun selectStone(s: Int, number: Int) {
        if (s != seat) return
        val info = moves[number] ?: return
        // Emptied before the move starts, so a second tap cannot start another move on the same
        // roll.
        moves = emptyMap()
        hop(info)
    }

    /** Moves the stone one box of its path at a time. */
    private fun hop(info: StoneMoveInfo) {
        // removeAt shortens info.path; each step takes 300 ms and the next starts from the end
        // action, so the path must hold at least one point when a move begins.
        animate(info.stone.view, info.path.removeAt(0), 300) { if (info.path.isEmpty()) endMove(info) else hop(info) }
    }

    private fun animate(view: View, point: Point, ms: Long, onEnd: () -> Unit) {
        view.animate().x(point.x.toFloat()).y(point.y.toFloat()).setDuration(ms).withEndAction {
            // Once the fragment is gone the chain of hops stops here.
            if (!UiUtils.isFragmentActive(this)) return@withEndAction
            // The move sound plays after every step, and also when a killed stone reaches home.
            parentActivity.viewModel.setGameState(1)
            onEnd()
        }
    }

    private fun endMove(info: StoneMoveInfo) {
        // The victim is read from the target box before markDone runs.
        val victim = info.target.stone.takeIf { info.moveType == MoveType.KILL_MOVE }
        info.markDone()
        if (victim != null) {
            // the victim goes back to its own start box and the killer's seat rolls again
            val cell = gameBoxList[AnimationHelper.seatBox(26, victim.seat) - 1].cell
            cell.stone = victim
            victim.cell = cell
            victim.position = 26
            victim.state = StoneState.DEAD
            parentActivity.viewModel.setGameState(2)
            animate(victim.view, cell.point, 1500) { setTurn(false) }
            return
        }
        if (info.moveType == MoveType.SAFE_MOVE) parentActivity.viewModel.setGameState(6)
        if (info.moveType == MoveType.WIN_MOVE) parentActivity.viewModel.setGameState(7)
        // After a move with no kill, a roll of 8 lets the same seat roll again; any other value
        // passes the dice on.
        if (AnimationHelper.isGameOver(stones.getValue(seat), emptyList(), true)) gameOver() else setTurn(diceValue != 8)
    }

    private fun gameOver() {
        parentActivity.viewModel.setGameState(3)
        parentActivity.showPlayerConfetti("P${seat + 1}")
        // Its start callback rebuilds the board for another round; its game-over callback goes to
        // the home screen.
        GameSession(parentActivity).apply {
            setMessage(getString(R.string.offline_won, turn + 1))
            setOnGameStart { initBoard() }
            setOnGameOver { goHome() }
            start()
        }
    }

    private fun goHome() = UiUtils.navigate(this, OfflineGameFragmentDirections.actionOfflineGameFragmentToHomeFragment())

    private companion object {
        // Both arrays are indexed by seat, 0 for P1 through 3 for P4.
        val DICE = intArrayOf(R.id.id_dice_p1, R.id.id_dice_p2, R.id.id_dice_p3, R.id.id_dice_p4)
        val STONES = intArrayOf(R.drawable.avd_stone_green, R.drawable.avd_stone_red, R.drawable.avd_stone_blue, R.drawable.avd_stone_yellow)
    }
}
