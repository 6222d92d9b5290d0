/*
 * Runs a two-player Ludo match in which the local player moves the four bottom stones. The
 * opponent, either another device reached through the view model's game session or a local AI in
 * "DUMMY_MULTI_PLAYER" mode, moves the four top stones. Each turn flows from setTurn to a dice
 * roll, then handleDiceRolled, a stone selection and chained animateStone steps, which end in
 * setTurn again or in startGame on a win. Flags such as canRollDice, isTopDiceRolling and the two
 * canSelect flags gate each phase, so stray taps, messages and timers are ignored. Peer messages
 * use dataCode 1 for moves, 2 for ready and 3 for chat.
 */
package com.rr.ludoclassical.arch.frag

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.config.GlideApp
import ludo.game.core.play.helper.AiHelper
import ludo.game.core.play.helper.ChatDialog
import ludo.game.core.play.helper.DiceHelper2
import ludo.game.app.ui.dialog.ExitDialog
import ludo.game.core.play.helper.GameSession
import ludo.game.core.model.GameBox
import ludo.game.core.model.GameMessage
import ludo.game.core.model.GameStone
import ludo.game.core.model.PlayerInfo
import ludo.game.core.model.StoneMoveInfo
import ludo.game.core.types.MoveType
import ludo.game.core.types.StoneState
import ludo.game.core.util.AnimationHelper
import com.rr.ludoclassical.utils.UiUtils
import ludo.game.core.util.chat.ChatEmojis
import kotlin.properties.Delegates

class OnlineGameFragment : Fragment() {

    /**
     * Posted callbacks can run after the view is gone, so most of them recheck
     * UiUtils.isFragmentActive before touching views.
     */
    private val uiHandler = Handler()

    private lateinit var gameMapView: View
    private lateinit var bottomChatLayoutView: View
    private lateinit var bottomChatMsgView: TextView
    private lateinit var bottomChatEmojiView: TextView
    private lateinit var topChatLayoutView: View
    private lateinit var topChatMsgView: TextView
    private lateinit var topChatEmojiView: TextView
    /**
     * Built anew by initBoard for each game and indexed by box number minus one, because boxNumber
     * returns one-based numbers.
     */
    private lateinit var gameBoxList: List<GameBox>
    private lateinit var diceHelper: DiceHelper2
    private lateinit var aiHelper: AiHelper
    /**
     * Moves available for the current roll, keyed by stone number 1 to 4; an empty map means the
     * roll is skipped.
     */
    private lateinit var stoneMoveInfoMap: Map<Int, StoneMoveInfo>
    /**
     * Holds the move being animated; animateStone consumes its path list one cell per animation
     * step.
     */
    private lateinit var selectedStoneMoveInfo: StoneMoveInfo
    /**
     * canRollDice is true only between the start of a local turn and the tap on the bottom dice.
     */
    private var canRollDice = false
    /**
     * True while the opponent's roll is awaited; showDice clears it, so only the first roll of
     * each opponent turn is shown.
     */
    private var isTopDiceRolling = false
    private var canSelectSelfStone = false
    private var canSelectOpponentStone = false
    private var isSelfTurn = false
    private var isOpponentTurn = false
    /**
     * Shortens stone step animations to 100 ms instead of 300 ms while a networked opponent's move
     * is replayed.
     */
    private var isRealMultiPlayerTurn = false
    private var selfStones: MutableList<GameStone> = ArrayList()
    private var opponentStones: MutableList<GameStone> = ArrayList()
    private val selfStoneViews = ArrayList<ImageView>()
    private val opponentStoneViews = ArrayList<ImageView>()
    /**
     * Null outside a ready handshake. It holds at most the keys "self" and "opponent", so its size
     * reaches 2 only when both sides are ready, and repeated signals from one side overwrite the
     * same key.
     */
    private var playerOrder: MutableMap<String, Int>? = null

    /**
     * Stone number sent by a networked opponent; Delegates.notNull throws if it is read before the
     * first dataCode 1 message sets it.
     */
    private var targetMovableStoneNumber by Delegates.notNull<Int>()
    private lateinit var gameStartMode: String
    private val args: OnlineGameFragmentArgs by navArgs()
    /**
     * Index 0 is the face value that decides moves and extra turns; index 1 is passed to
     * getDrawable as the animated dice drawable.
     */
    private lateinit var diceResult: IntArray
    private var isAiActivated = false
    /**
     * Both observers are registered with observeForever, so they outlive the view and are removed
     * only by activateDummyMode or onDetach.
     */
    private var gameDataObserver: Observer<GameMessage?>? = null
    private var opponentDisconnectedObserver: Observer<Boolean>? = null
    private var gameSession: GameSession? = null
    private var chatDialog: Dialog? = null
    private var turnTimer: CountDownTimer? = null

    private lateinit var parentActivity: ContainerActivity


    /**
     * Shows the local player's chosen chat code for 2 seconds. Codes starting with "e" go to the
     * emoji view and all others to the text view, and the unused view is hidden.
     */
    private fun showBottomChat(chatCode: String) {
        if (!UiUtils.isFragmentActive(this)) return
        if (chatCode.startsWith("e")) {
            bottomChatEmojiView.text = ChatEmojis.messages[chatCode]
            bottomChatEmojiView.visibility = View.VISIBLE
            bottomChatMsgView.visibility = View.INVISIBLE
        } else {
            bottomChatMsgView.text = ChatEmojis.messages[chatCode]
            bottomChatMsgView.visibility = View.VISIBLE
            bottomChatEmojiView.visibility = View.INVISIBLE
        }
        // Sets game state code 8 on the view model before the bubble appears, as showTopChat also
        // does.
        parentActivity.viewModel.setGameState(8)
        bottomChatLayoutView.visibility = View.VISIBLE
        // The hide step rechecks the fragment, since it may be gone 2 s later.
        uiHandler.postDelayed({
            if (!UiUtils.isFragmentActive(this)) return@postDelayed
            bottomChatLayoutView.visibility = View.INVISIBLE
        }, 2000L)
    }

    /**
     * Ends the current game and prepares the next one: it stops the turn timer and chat dialog,
     * reports the result and pays the winner. It then builds a fresh GameSession whose start
     * action rebuilds the board. It is called with selfWon false when the local player times out,
     * and with the mover's side when isGameOver reports a finished game.
     */
    private fun startGame(selfWon: Boolean, isStartOfGame: Boolean) {
        if (!UiUtils.isFragmentActive(this)) return
        turnTimer?.cancel()
        chatDialog?.dismiss()
        // Result state 3 marks a local win and 4 a loss; the confetti target follows the same
        // choice.
        parentActivity.viewModel.setGameState(if (selfWon) 3 else 4)
        parentActivity.showPlayerConfetti(if (selfWon) "P1" else "P3")
        if (selfWon) {
            parentActivity.viewModel.addPoints(25)
            parentActivity.viewModel.addWins(1)
            // Only a local win changes stats and coins; a loss leaves in place the bet already
            // taken by deductCoins.
            addReward()
        }
        // Starting a new game resets the ready handshake, so both players must signal ready again
        // before the board is rebuilt. The map is dropped when a board starts, so an opponent's
        // ready signal that arrived before this game ended is kept.
        if (playerOrder == null) playerOrder = HashMap()
        // The same ready message object is reused each time the start action runs.
        val gameMessage = GameMessage()
        gameMessage.dataCode = 2
        gameMessage.messageCode = 1
        // the game mode is fixed when the action is created
        val startGameAction: () -> Unit = if (gameStartMode == "REAL_MULTI_PLAYER") {
            {
                // The local side announces it is ready, records "self" and starts the board only
                // if observeGameData has already recorded the opponent's dataCode 2. Otherwise
                // observeGameData starts the board when that message arrives. Example: if the
                // opponent was ready first the map holds {opponent=1}; this adds self=0, the size
                // becomes 2 and the board starts.
                parentActivity.viewModel.gameSession?.sendMessage(gameMessage)
                playerOrder!!["self"] = 0
                gameSession?.onSelfReady()
                if (playerOrder!!.size == 2) {
                    // Clearing the map before initBoard lets the next game begin a fresh
                    // handshake.
                    playerOrder = null
                    initBoard()
                    gameSession?.startSession()
                }
            }
        } else {
            {
                // In dummy mode there is no peer to wait for, so the board is rebuilt at once.
                initBoard()
            }
        }

        // The start action above reads the gameSession field, not this local value; the field is
        // assigned this new session before start() is called.
        val gameSession = GameSession(parentActivity)
        gameSession.setMode(gameStartMode)
        gameSession.setSelfWon(selfWon)
        gameSession.setAiEnabled(isAiActivated)
        // On game over the peer listener is stopped, the view-model state is reset unless the exit
        // dialog case applies, and the fragment navigates home.
        gameSession.setOnGameOver {
            parentActivity.viewModel.gameSession?.stopListening()

            // The exit dialog appears only for a local win reached on the board (isStartOfGame is
            // true only when called from animateStone) while the device has no connection.
            if (isStartOfGame && selfWon && !UiUtils.isConnected(parentActivity)) {
                ExitDialog(parentActivity).show()
            } else {
                parentActivity.viewModel.resetGameState()
            }

            UiUtils.navigate(this, OnlineGameFragmentDirections.actionOnlineGameFragmentToHomeFragment())
        }

        gameSession.setOnGameStart(startGameAction)
        this.gameSession = gameSession

        gameSession.start()
    }

    /**
     * Shows an opponent's chat code for 3 seconds. Codes missing from ChatEmojis.messages are
     * replaced by "m12" before the emoji-or-text choice is made.
     */
    private fun showTopChat(chatCode: String) {
        if (!UiUtils.isFragmentActive(this)) return
        // Messages can arrive before onViewCreated binds the chat views, because observeGameData
        // is registered earlier; this check skips them in that case.
        if (!::topChatEmojiView.isInitialized) return
        var key = chatCode
        if (!ChatEmojis.messages.containsKey(key)) {
            key = "m12"
        }
        if (key.startsWith("e")) {
            topChatEmojiView.text = ChatEmojis.messages[key]
            topChatEmojiView.visibility = View.VISIBLE
            topChatMsgView.visibility = View.INVISIBLE
        } else {
            topChatMsgView.text = ChatEmojis.messages[key]
            topChatMsgView.visibility = View.VISIBLE
            topChatEmojiView.visibility = View.INVISIBLE
        }
        parentActivity.viewModel.setGameState(8)
        topChatLayoutView.visibility = View.VISIBLE
        uiHandler.postDelayed({
            if (!UiUtils.isFragmentActive(this)) return@postDelayed
            topChatLayoutView.visibility = View.INVISIBLE
        }, 3000L)
    }


    /**
     * Hands the turn to one side: it sets the turn flags, updates the arrow and progress
     * indicators, starts an AI roll when the opponent is local, and restarts the turn timer.
     * Calling it with the current side, as kills and an 8 do, gives that side another turn.
     */
    private fun setTurn(isSelf: Boolean) {
        if (!UiUtils.isFragmentActive(this)) return
        isSelfTurn = isSelf
        isOpponentTurn = !isSelf
        canRollDice = isSelf
        isTopDiceRolling = !isSelf
        // True only during the remote player's turn, when step animations are replayed faster.
        isRealMultiPlayerTurn =
            (gameStartMode == "REAL_MULTI_PLAYER" && isOpponentTurn)


        val diceTurnArrow = requireView().findViewById<ImageView>(R.id.id_bottom_dice_turn_arrow)
        diceTurnArrow.isInvisible = !canRollDice

        val bottomTurnStatus = requireView().findViewById<ProgressBar>(R.id.id_self_player_progress_bar)
        bottomTurnStatus.isInvisible = !canRollDice

        val topTurnStatus = requireView().findViewById<ProgressBar>(R.id.id_opponent_player_progress_bar)
        topTurnStatus.isInvisible = canRollDice

        // In real multiplayer nothing is scheduled here; the opponent's roll arrives as a dataCode
        // 1 message in observeGameData.
        if (isTopDiceRolling) {
            if (gameStartMode == "DUMMY_MULTI_PLAYER") {
                uiHandler.postDelayed({
                    // The AI roll passes -1 where the networked path passes the received dice
                    // value; showDice ignores the roll if isTopDiceRolling was already cleared.
                    showDice(diceHelper.rollDice(false, -1))
                }, AnimationHelper.scaleDuration(10000))
            }
        }

        startTurnTimer()
    }

    /**
     * Gives each turn a time limit of 32 s in an open match and 42 s otherwise, minus 5 s on the
     * local player's turn. Example: a local turn in an open match runs 27000 ms, ticking once per
     * second.
     */
    private fun startTurnTimer() {
        if (!UiUtils.isFragmentActive(this)) return
        turnTimer?.cancel()


        var countDown = if (args.isOpenMatch) 32000 else 42000
        if (isSelfTurn) {
            countDown -= 5000
        }

        turnTimer = object : CountDownTimer(countDown.toLong(), 1000) {
            override fun onFinish() {
                cancel()
                // A local timeout ends the game as a loss, because startGame receives !isSelfTurn,
                // which is false here.
                if (isSelfTurn) {
                    // time_out for real-player turn: forfeit the game (opponent wins)
                    UiUtils.showToast(parentActivity, parentActivity.getString(R.string.time_out_msg))
                    startGame(!isSelfTurn, false)
                } else {
                    if (args.isOpenMatch) {
                        // opponent time_out in open match: switch to dummy AI seamlessly
                        activateDummyMode()
                        // Restarts the opponent's turn in dummy mode, so setTurn schedules an AI
                        // roll and a new timer.
                        setTurn(isSelfTurn)
                    } else {
                        // opponent time_out: game over
                        UiUtils.showToast(parentActivity, parentActivity.getString(R.string.time_out_msg))
                        // Here isSelfTurn is false, so startGame receives true and the local
                        // player wins.
                        startGame(!isSelfTurn, false)
                    }
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                // Only the countdown of the side whose turn it is gets updated; the other one is
                // hidden below.
                if (isSelfTurn) {
                    requireView().findViewById<MaterialTextView>(R.id.id_self_player_count_down).text =
                        (millisUntilFinished / 1000).toString()
                } else {
                    requireView().findViewById<MaterialTextView>(R.id.id_opponent_player_count_down).text =
                        (millisUntilFinished / 1000).toString()
                }
                // From 10 seconds left on the local turn, state 5 is set on each tick. Example:
                // 9500 ms left gives 9, so the state is set.
                if (isSelfTurn && (millisUntilFinished / 1000) <= 10) {
                    parentActivity.viewModel.setGameState(5)
                }
            }
        }.start()

        requireView().findViewById<MaterialTextView>(R.id.id_self_player_count_down).isInvisible =
            !isSelfTurn
        requireView().findViewById<MaterialTextView>(R.id.id_opponent_player_count_down).isInvisible =
            isSelfTurn
    }

    /**
     * Hands the opponent to the local AI. Setting the mode string makes setTurn, handleDiceRolled
     * and the send paths take their dummy branches, and detaching the peer observers means late
     * messages are no longer handled.
     */
    private fun activateDummyMode() {
        if (isAiActivated) return // already activated, prevent double-activation
        gameStartMode = "DUMMY_MULTI_PLAYER"
        isAiActivated = true
        parentActivity.viewModel.gameSession?.stopListening()
        parentActivity.viewModel.gameSession?.gameMessages?.apply {
            gameDataObserver?.let { removeObserver(it) }
        }
        parentActivity.viewModel.gameSession?.opponentDisconnected?.apply {
            opponentDisconnectedObserver?.let { removeObserver(it) }
        }
        parentActivity.viewModel.logEvent("FAE_AI_PLAYER_ACTIVATED", bundleOf())
    }

    /**
     * Pays the winner twice the bet less ten percent, truncated by toLong. Example: a bet of 100
     * gives 180 coins, and a bet of 7 gives 12.6, stored as 12. Throws if playerInfo holds no
     * value.
     */
    private fun addReward() {
        val playerInfo: PlayerInfo = parentActivity.viewModel.playerInfo.value!!
        playerInfo.coins += (args.betAmount * 2 * 0.9).toLong()
        parentActivity.viewModel.playerInfo.value = playerInfo
        parentActivity.viewModel.coinsUpdated.value = true
    }

    /**
     * Registers the peer message and disconnect observers. Each handled message is replaced with
     * null in the live data, and the first check skips that null.
     */
    private fun observeGameData() {
        gameDataObserver = Observer { gameMessage ->
            if (gameMessage == null) return@Observer
            if (!UiUtils.isFragmentActive(this)) return@Observer

            // A move is accepted only while the opponent's roll is awaited and both fields are
            // present. The stone number is stored first so that handleDiceRolled picks the same
            // stone the sender moved.
            if (gameMessage.dataCode == 1 && isTopDiceRolling &&
                gameMessage.gameStoneNumber != null && gameMessage.diceResult != null
            ) {
                targetMovableStoneNumber = gameMessage.gameStoneNumber!!
                showDice(diceHelper.rollDice(false, gameMessage.diceResult!!))
            } else if (gameMessage.dataCode == 2) {
                if (playerOrder == null) {
                    playerOrder = HashMap()
                }
                playerOrder!!["opponent"] = 1
                gameSession?.setOpponentReady()
                if (playerOrder!!.size == 2) {
                    playerOrder = null
                    initBoard()
                    gameSession?.startSession()
                }
            } else if (gameMessage.dataCode == 3) {
                showTopChat(gameMessage.chatCode ?: "")
            }

            parentActivity.viewModel.gameSession?.gameMessages?.value = null
        }
        opponentDisconnectedObserver = Observer { isDisconnected ->
            AnimationHelper.logDebug(" opponentPlayerDisconnectedObserver called : $isDisconnected ")
            // Null or false values are ignored. Only a disconnect in an open match switches to the
            // AI; otherwise play continues until the turn timer runs out.
            if (isDisconnected == null || !isDisconnected) return@Observer
            if (!UiUtils.isFragmentActive(this)) return@Observer
            if (args.isOpenMatch) {
                // open match: seamless switch to dummy AI
                activateDummyMode()
            }
        }
        parentActivity.viewModel.gameSession?.gameMessages?.observeForever(gameDataObserver!!)
        parentActivity.viewModel.gameSession?.opponentDisconnected?.observeForever(
            opponentDisconnectedObserver!!
        )
    }

    /**
     * Picks who starts after 500 ms. In dummy mode the local player always starts. Otherwise both
     * devices compare the two player IDs as strings and the greater ID starts, so both devices
     * agree. Example: "b7" against "a9" gives the first turn to the "b7" player.
     */
    private fun decideFirstTurn() {
        uiHandler.postDelayed({
            if (!UiUtils.isFragmentActive(this)) return@postDelayed
            if ("DUMMY_MULTI_PLAYER" == gameStartMode) {
                setTurn(true)
            } else {
                val myId = args.selfPId
                val opponentId = args.opponentPId
                if (myId > opponentId) {
                    setTurn(true)
                } else if (myId < opponentId) {
                    setTurn(false)
                } else {
                    // Only identical IDs reach this branch; their last characters then match, so
                    // the opponent is given the first turn.
                    if (myId.compareTo(opponentId) == 0) {
                        if (myId[myId.length - 1] > opponentId[opponentId.length - 1]) {
                            setTurn(true)
                        } else {
                            setTurn(false)
                        }
                    }
                }
            }
        }, 500L)
    }

    /**
     * Takes the bet once per board setup and never lets the balance go below zero. Example: 30
     * coins with a bet of 50 gives -20, clamped to 0.
     */
    private fun deductCoins() {
        val playerInfo: PlayerInfo = parentActivity.viewModel.playerInfo.value!!
        playerInfo.coins -= args.betAmount
        if (playerInfo.coins < 0) {
            playerInfo.coins = 0
        }
        parentActivity.viewModel.playerInfo.value = playerInfo
        parentActivity.viewModel.coinsUpdated.value = true
    }

    /**
     * The callback is bound to viewLifecycleOwner, so it is dropped along with the view.
     */
    private fun registerBackPress() {
        // passing true to indicate this callback should be enabled by default
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner, LeaveGameCallback(true)
        )
    }

    /**
     * Shows the opponent's roll. The first call in each opponent turn sets state 0, clears
     * isTopDiceRolling and plays the drawable from index 1. After 2 s it resolves the moves
     * through rollDiceAnimated(false).
     */
    private fun showDice(diceValues: IntArray) {
        if (!UiUtils.isFragmentActive(this)) return
        if (isTopDiceRolling) {
            parentActivity.viewModel.setGameState(0)
            isTopDiceRolling = false
            diceResult = diceValues
            val topDiceImageView: ImageView = requireView().findViewById(R.id.id_top_dice)
            topDiceImageView.setImageDrawable(parentActivity.getDrawable(diceResult[1]))
            (topDiceImageView.drawable as AnimatedVectorDrawable).start()
            uiHandler.postDelayed({
                rollDiceAnimated(false)
            }, 2000L)
        }
    }

    /**
     * Resets the board for a game: it makes new stone lists, builds boxes from the map view and
     * places each side's four stones on the cells of its start box, linking stone and cell both
     * ways. It then creates new dice and AI helpers over those lists. It needs the four stone
     * views of each side bound by onViewCreated, and it ends by scheduling the first turn and
     * taking the bet.
     */
    private fun initBoard() {
        if (!UiUtils.isFragmentActive(this)) return
        parentActivity.viewModel.logEvent(
            "FAE_GSM_ON_GAME_START",
            bundleOf("game_start_mode" to gameStartMode)
        )

        selfStones = ArrayList(4)
        opponentStones = ArrayList(4)

        gameBoxList = AnimationHelper.createGameBoxes(gameMapView, selfStoneViews[1])
        val startCell = AnimationHelper.boxNumber(1, true)
        val opponentStartCell = AnimationHelper.boxNumber(1, false)
        val startCellCells = gameBoxList[startCell - 1].cells
        val opponentCells = gameBoxList[opponentStartCell - 1].cells
        // Stone i+1 sits on cell i of its start box, so cells 0 to 3 of each start box must exist.
        for (i in 0..3) {
            val number = i + 1
            selfStoneViews[i].x = startCellCells[i].point.x.toFloat()
            selfStoneViews[i].y = startCellCells[i].point.y.toFloat()
            selfStones.add(GameStone(number, selfStoneViews[i], 1, true))
            startCellCells[i].stone = selfStones[i]
            selfStones[i].cell = startCellCells[i]

            opponentStoneViews[i].x = opponentCells[i].point.x.toFloat()
            opponentStoneViews[i].y = opponentCells[i].point.y.toFloat()
            opponentStones.add(GameStone(number, opponentStoneViews[i], 1, false))
            opponentCells[i].stone = opponentStones[i]
            opponentStones[i].cell = opponentCells[i]
        }
        // The helpers hold the lists just built, so they are recreated with every board.
        diceHelper = DiceHelper2(selfStones, opponentStones)
        aiHelper = AiHelper(gameBoxList)
        decideFirstTurn()

        deductCoins()
    }

    /**
     * Handles a tap on the bottom dice during a local turn. canRollDice is cleared first, so
     * further taps during the 2 s animation do nothing; the moves are resolved afterwards through
     * rollDiceAnimated(true).
     */
    private fun rollSelfDice(imageView: View) {
        if (canRollDice && imageView.id == R.id.id_bottom_dice) {
            canRollDice = false
            // hide arrow immediately on click
            val diceTurnArrow = requireView().findViewById<ImageView>(R.id.id_bottom_dice_turn_arrow)
            diceTurnArrow.visibility = View.INVISIBLE
            diceResult = diceHelper.rollDice(true, -1)
            parentActivity.viewModel.setGameState(0)
            (imageView as ImageView).setImageDrawable(parentActivity.getDrawable(diceResult[1]))
            (imageView.drawable as AnimatedVectorDrawable).start()
            uiHandler.postDelayed({
                rollDiceAnimated(true)
            }, 2000L)
        }
    }

    /**
     * Both roll paths call this after the dice animation; it forwards to handleDiceRolled.
     */
    private fun rollDiceAnimated(isSelfDice: Boolean) {
        handleDiceRolled(isSelfDice)
    }

    /**
     * Resolves a finished roll for either side. It shows the face value in a toast centred on the
     * rolled dice and computes the moves. It then skips the turn, auto-selects a single move, asks
     * the local player to tap, or picks the opponent's stone.
     */
    private fun handleDiceRolled(isSelfDice: Boolean) {
        if (!UiUtils.isFragmentActive(this)) return
        val toast = Toast.makeText(parentActivity, diceResult[0].toString(), Toast.LENGTH_SHORT)
        val diceView: View =
            requireView().findViewById(if (isSelfDice) R.id.id_bottom_dice else R.id.id_top_dice)
        val center = AnimationHelper.getCenter(diceView)
        toast.setGravity(Gravity.CENTER, center.x, center.y)
        // Text toasts of apps targeting API 30+ have no view; the size is set only where one exists.
        val group = toast.view as? ViewGroup
        (group?.getChildAt(0) as? TextView)?.textSize = 20f
        toast.show()
        stoneMoveInfoMap = AnimationHelper.calculateMoves(
            selfStones,
            opponentStones,
            gameBoxList,
            diceResult, isSelfDice
        )
        // No moves available — skip turn rather than prompting for selection.
        if (stoneMoveInfoMap.isEmpty()) {
            // The peer waits for a dataCode 1 message before replaying this roll, so one is sent
            // even when no stone can move; -1 lies outside the stone numbers 1 to 4.
            if (isSelfDice && gameStartMode == "REAL_MULTI_PLAYER") {
                // tell the opponent that no stone could move
                val gameMessage = GameMessage()
                gameMessage.dataCode = 1
                // A face value of 8 is sent as 5; selectSelfStone applies the same mapping.
                gameMessage.diceResult = if (diceResult[0] == 8) 5 else diceResult[0]
                gameMessage.gameStoneNumber = -1 // "I had no moves"
                parentActivity.viewModel.gameSession?.sendMessage(gameMessage)
            }
            // Passes the turn to the other side without a move.
            setTurn(!isSelfDice)
        } else {
            canSelectSelfStone = isSelfDice
            canSelectOpponentStone = !isSelfDice
            if (stoneMoveInfoMap.size == 1) {
                // Only one stone can move, auto-select it — no input required from the player.
                val stoneNumber = stoneMoveInfoMap.keys.first()
                // The auto-selection applies to the AI and a remote opponent as well as the local
                // player.
                if (isSelfDice) {
                    selectSelfStone(selfStoneViews[stoneNumber - 1])
                } else {
                    selectOpponentStone(opponentStoneViews[stoneNumber - 1])
                }
            } else {
                if (isSelfDice) {
                    var currentStoneNumber = -1
                    var sameStoneNumberCount = 0
                    for (stoneMoveInfoMapEntry in stoneMoveInfoMap) {
                        val stoneNumber = stoneMoveInfoMapEntry.value.stone.number
                        if (currentStoneNumber == -1) {
                            currentStoneNumber = stoneNumber
                        }
                        if (currentStoneNumber == stoneNumber) {
                            sameStoneNumberCount++
                        }
                    }
                    // if all movable stones are on the home and all stones which can move are same.
                    // then we just show the tap on only one stone and we take that one stone
                    // based on how many stones we are showing the tap animation.
                    // we can decide the user selection internally.
                    if (sameStoneNumberCount == stoneMoveInfoMap.size) {
                        val stoneNumber = stoneMoveInfoMap.keys.first()
                        selectSelfStone(selfStoneViews[stoneNumber - 1])
                        return
                    }
                    // Several stones can move: each movable local stone is scaled by 1.8 and
                    // animated to prompt a tap, which reaches selectSelfStone through the touch
                    // listeners.
                    for (stoneNumber in stoneMoveInfoMap.keys) {
                        val imageView: ImageView = selfStoneViews[stoneNumber - 1]
                        AnimationHelper.scaleStone(
                            imageView,
                            100,
                            1.8f,
                            1.8f
                        )
                        (imageView.drawable as AnimatedVectorDrawable).start()
                    }
                } else {
                    // A remote opponent's stone comes from the received message; in dummy mode the
                    // AI picks one.
                    val stoneNumber =
                        if (gameStartMode == "DUMMY_MULTI_PLAYER") aiHelper.chooseMove(stoneMoveInfoMap.toList())
                        else targetMovableStoneNumber
                    // Stops when the chosen number has no entry in the map or lies outside 1 to
                    // the number of opponent stone views.
                    if (!stoneMoveInfoMap.containsKey(stoneNumber) || stoneNumber !in 1..opponentStoneViews.size) return
                    selectOpponentStone(opponentStoneViews[stoneNumber - 1])
                }
            }
        }
    }


    /**
     * Opens the chat picker. The chosen code is shown locally at once and sent to the peer as a
     * dataCode 3 message, which the peer shows through showTopChat.
     */
    private fun showChatDialog() {
        chatDialog = ChatDialog(parentActivity) { chatCode ->
            showBottomChat(chatCode)
            AnimationHelper.logDebug(" chat key $chatCode")
            // chat messages are only sent in real multiplayer mode
            if (gameStartMode == "REAL_MULTI_PLAYER") {
                val gameMessage = GameMessage()
                gameMessage.dataCode = 3
                gameMessage.chatCode = chatCode
                gameMessage.messageCode = 0
                parentActivity.viewModel.gameSession?.sendMessage(gameMessage)
            }
        }.show()
    }

    /**
     * Starts the opponent's move. The view id must match a stone that has a move in the map. The
     * flag is then cleared so the move is taken only once, stones are disabled, and the first step
     * runs.
     */
    private fun selectOpponentStone(view: View) {
        if (!canSelectOpponentStone) return
        if (view.id == R.id.id_opponent_player_stone_1 && stoneMoveInfoMap.containsKey(1)) {
            selectedStoneMoveInfo = stoneMoveInfoMap.getValue(1)
        } else if (view.id == R.id.id_opponent_player_stone_2 && stoneMoveInfoMap.containsKey(2)) {
            selectedStoneMoveInfo = stoneMoveInfoMap.getValue(2)
        } else if (view.id == R.id.id_opponent_player_stone_3 && stoneMoveInfoMap.containsKey(3)) {
            selectedStoneMoveInfo = stoneMoveInfoMap.getValue(3)
        } else if (view.id == R.id.id_opponent_player_stone_4 && stoneMoveInfoMap.containsKey(4)) {
            selectedStoneMoveInfo = stoneMoveInfoMap.getValue(4)
        } else {
            return
        }
        canSelectOpponentStone = false
        AnimationHelper.setStonesEnabled(selfStones, opponentStones, false)
        // The path holds the cells to visit in order; animateStone moves one cell per call and
        // removes that cell when the step ends.
        val cell = selectedStoneMoveInfo.path[0]
        val interval =
            if (isRealMultiPlayerTurn) 100
            else 300
        animateStone(
            (view as ImageView),
            cell.x.toFloat(),
            cell.y.toFloat(),
            interval,
            false
        )
    }

    /**
     * Starts a local move from a touch or from handleDiceRolled. The touch listener fires for
     * every touch event, so clearing canSelectSelfStone turns the rest of the gesture into a
     * no-op.
     */
    private fun selectSelfStone(view: View) {
        if (!canSelectSelfStone) return
        var selectedStoneNumber = -1
        if (view.id == R.id.id_self_player_stone_1 && stoneMoveInfoMap.containsKey(1)) {
            selectedStoneMoveInfo = stoneMoveInfoMap.getValue(1)
            selectedStoneNumber = 1
        } else if (view.id == R.id.id_self_player_stone_2 && stoneMoveInfoMap.containsKey(2)) {
            selectedStoneMoveInfo = stoneMoveInfoMap.getValue(2)
            selectedStoneNumber = 2
        } else if (view.id == R.id.id_self_player_stone_3 && stoneMoveInfoMap.containsKey(3)) {
            selectedStoneMoveInfo = stoneMoveInfoMap.getValue(3)
            selectedStoneNumber = 3
        } else if (view.id == R.id.id_self_player_stone_4 && stoneMoveInfoMap.containsKey(4)) {
            selectedStoneMoveInfo = stoneMoveInfoMap.getValue(4)
            selectedStoneNumber = 4
        } else {
            return
        }
        canSelectSelfStone = false
        AnimationHelper.setStonesEnabled(selfStones, opponentStones, true)
        val cell = selectedStoneMoveInfo.path[0]
        animateStone(
            (view as ImageView),
            cell.x.toFloat(),
            cell.y.toFloat(),
            300,
            false
        )

        // Self stone selected — send move to opponent immediately (instant update).
        if (gameStartMode == "REAL_MULTI_PLAYER") {
            // The move is sent when it starts, so the peer replays it while the local animation is
            // still running; the message carries the face value and the stone number 1 to 4.
            val gameMessage = GameMessage()
            gameMessage.dataCode = 1
            gameMessage.diceResult = if (diceResult[0] == 8) 5 else diceResult[0]
            gameMessage.gameStoneNumber = selectedStoneNumber
            parentActivity.viewModel.gameSession?.sendMessage(gameMessage)
        }
    }

    /**
     * Moves a stone view to (x, y) over delay milliseconds, animating X and Y together. Forward
     * steps (isBack false) chain: each end removes the reached cell from the selected path and
     * starts the next step, until the path is empty and the move is settled. isBack true marks a
     * killed stone's return.
     */
    private fun animateStone(
        view: ImageView,
        x: Float,
        y: Float,
        delay: Int,
        isBack: Boolean
    ) {
        val animatorX = ObjectAnimator.ofFloat(view, View.X, x).apply {
            duration = delay.toLong()
            interpolator = AccelerateDecelerateInterpolator()
        }

        val animatorY = ObjectAnimator.ofFloat(view, View.Y, y).apply {
            duration = delay.toLong()
            interpolator = AccelerateDecelerateInterpolator()
        }

        AnimatorSet().apply {
            playTogether(animatorX, animatorY)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    if (!UiUtils.isFragmentActive(this@OnlineGameFragment)) return
                    if (isBack) {
                        parentActivity.viewModel.setGameState(2)
                    }
                }

                // Every step sets state 1 at its end, the last step included.
                override fun onAnimationEnd(animator: Animator) {
                    if (!UiUtils.isFragmentActive(this@OnlineGameFragment)) return
                    parentActivity.viewModel.setGameState(1)
                    if (isBack) {
                        // The killing side keeps the turn; points, 50 coins and a kill are
                        // credited only when that side is the local player.
                        if (isSelfTurn) {
                            parentActivity.viewModel.addPoints(5)
                            parentActivity.viewModel.addCoins(50)
                            parentActivity.viewModel.addKills(1)
                            parentActivity.viewModel.coinsUpdated.value = true
                            UiUtils.showToast(parentActivity, "Congratulations. You have earned 50 coins")
                        }
                        setTurn(isSelfTurn)
                    } else {
                        // The guard keeps removeAt(0) from throwing if the path is already empty.
                        if (selectedStoneMoveInfo.path.isNotEmpty()) {
                            selectedStoneMoveInfo.path.removeAt(0)
                        }
                        if (selectedStoneMoveInfo.path.isEmpty()) {
                            // A kill sends the captured stone to its own side's box for position
                            // 26 and marks it DEAD. The return animation's end then hands out the
                            // turn.
                            if (selectedStoneMoveInfo.moveType == MoveType.KILL_MOVE) {
                                val killedStone = selectedStoneMoveInfo.target.stone!!
                                selectedStoneMoveInfo.markDone()
                                val cell = gameBoxList[AnimationHelper.boxNumber(
                                    26, killedStone.isSelf
                                ) - 1].cell
                                cell.stone = killedStone
                                killedStone.position = 26
                                killedStone.cell = cell
                                killedStone.state = StoneState.DEAD

                                // The return takes 1000 ms during a remote turn and 1500 ms
                                // otherwise.
                                animateStone(
                                    killedStone.view,
                                    cell.point.x.toFloat(), cell.point.y.toFloat(),
                                    if (isRealMultiPlayerTurn) 1000
                                    else 1500, true
                                )
                            } else {
                                selectedStoneMoveInfo.markDone()
                                if (selectedStoneMoveInfo.moveType == MoveType.SAFE_MOVE) {
                                    parentActivity.viewModel.setGameState(6)
                                } else if (selectedStoneMoveInfo.moveType == MoveType.WIN_MOVE) {
                                    // stone reached home
                                    parentActivity.viewModel.setGameState(7)
                                }
                                // The mover's side decides both the game-over check and the next
                                // turn. Example: a local move with face 3 gives setTurn(false),
                                // while a face of 8 gives setTurn(true).
                                val selfWon = selectedStoneMoveInfo.stone.isSelf
                                if (AnimationHelper.isGameOver(selfStones, opponentStones, selfWon)) {
                                    startGame(selfWon, true)
                                    // Returning here keeps setTurn from starting a new turn timer
                                    // after the game has ended.
                                    return
                                }
                                // extra turn when the dice shows 8
                                if (diceResult[0] == 8) {
                                    setTurn(selfWon)
                                } else {
                                    setTurn(!selfWon)
                                }
                            }
                        } else {
                            // More cells remain, so the same view moves on to the next cell, at
                            // 100 ms per step during a remote turn and 300 ms otherwise.
                            val nextCell = selectedStoneMoveInfo.path[0]
                            animateStone(
                                view,
                                nextCell.x.toFloat(),
                                nextCell.y.toFloat(),
                                if (isRealMultiPlayerTurn) 100
                                else 300,
                                false
                            )
                        }
                    }
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
            start()
        }
    }


    /**
     * Wires the screen in this order: back handling, keep-screen-on, the peer observers, stone and
     * dice input, avatars, the chat button and the chat views. The board is built after 500 ms.
     * Everything relies on parentActivity, which onAttach sets only when the host is a
     * ContainerActivity.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerBackPress()
        UiUtils.setKeepScreenOn(parentActivity, true)
        observeGameData()
        // The mode comes from the navigation arguments and changes later only through
        // activateDummyMode.
        gameStartMode = args.gameStartMode
        selfStoneViews.add(view.findViewById(R.id.id_self_player_stone_1))
        selfStoneViews.add(view.findViewById(R.id.id_self_player_stone_2))
        selfStoneViews.add(view.findViewById(R.id.id_self_player_stone_3))
        selfStoneViews.add(view.findViewById(R.id.id_self_player_stone_4))
        for (imageView in selfStoneViews) {
            // Returning true consumes the touch; selectSelfStone ignores it unless a choice is
            // pending.
            imageView.setOnTouchListener { view, _ ->
                selectSelfStone(view)
                true
            }
        }

        // Opponent stones get no listeners; they move only through selectOpponentStone.
        opponentStoneViews.add(requireView().findViewById(R.id.id_opponent_player_stone_1))
        opponentStoneViews.add(requireView().findViewById(R.id.id_opponent_player_stone_2))
        opponentStoneViews.add(requireView().findViewById(R.id.id_opponent_player_stone_3))
        opponentStoneViews.add(requireView().findViewById(R.id.id_opponent_player_stone_4))

        val bottomDiceImageView: ImageView = requireView().findViewById(R.id.id_bottom_dice)
        bottomDiceImageView.setOnClickListener { startingView: View ->
            rollSelfDice(
                startingView
            )
        }
        val diceTurnArrow = requireView().findViewById<ImageView>(R.id.id_bottom_dice_turn_arrow)
        diceTurnArrow.isInvisible = true
        AnimationHelper.startPulse(diceTurnArrow, 200, 0f, 20f)

        // load self player's photo
        parentActivity.viewModel.profileImageUri.observe(viewLifecycleOwner) { uri ->
            GlideApp.with(this).load(uri)
                .placeholder(R.drawable.ic_user).circleCrop()
                .into(requireView().findViewById<ImageView>(R.id.id_self_player_circular_image_view))
        }

        // load opponent's name and photo
        requireView().findViewById<MaterialTextView>(R.id.id_opponent_player_name).text =
            parentActivity.viewModel.opponentName.value
        // A remote opponent's photo is loaded from the view model. Otherwise an avatar is drawn
        // from the name, which must be set because it is read with !!.
        if (gameStartMode == "REAL_MULTI_PLAYER") {
            parentActivity.viewModel.opponentPhoto.observe(viewLifecycleOwner) { uri ->
                GlideApp.with(this).load(uri)
                    .placeholder(R.drawable.ic_user).circleCrop()
                    .into(requireView().findViewById<ImageView>(R.id.id_opponent_player_circular_image_view))
            }
        } else {
            requireView().findViewById<ImageView>(R.id.id_opponent_player_circular_image_view)
                .setImageDrawable(
                    UiUtils.getAvatarDrawable(
                        parentActivity.viewModel.opponentName.value!!, false
                    )
                )
        }

        requireView().findViewById<MaterialButton>(R.id.id_message_button).setOnClickListener {
            showChatDialog()
        }


        // bind the game map and chat views
        gameMapView = requireView().findViewById(R.id.id_game_map)
        bottomChatLayoutView = requireView().findViewById(R.id.bottom_chat_layout)
        bottomChatMsgView = requireView().findViewById(R.id.bottom_chat_msg)
        bottomChatEmojiView = requireView().findViewById(R.id.bottom_chat_emoji_msg)
        topChatLayoutView = requireView().findViewById(R.id.top_chat_layout)
        topChatMsgView = requireView().findViewById(R.id.top_chat_msg)
        topChatEmojiView = requireView().findViewById(R.id.top_chat_emoji_msg)
        // initialise the board after 500ms
        uiHandler.postDelayed({
            // The first board is built here; later boards come from the ready handshake or the
            // dummy start action in startGame.
            initBoard()
        }, 500L)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ContainerActivity) parentActivity = context
    }

    /**
     * Read-only access for other code; it throws until the first roll assigns diceResult, as any
     * unassigned lateinit field does.
     */
    fun getDiceResult(): IntArray {
        return diceResult
    }

    /**
     * Throws before initBoard has run, since gameBoxList is lateinit.
     */
    fun getGameBoxList(): List<GameBox> {
        return gameBoxList
    }

    /**
     * Returns the live list, which each initBoard replaces with a new one.
     */
    fun getOpponentStones(): List<GameStone> {
        return opponentStones
    }

    fun getSelfStones(): List<GameStone> {
        return selfStones
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_online_game, container, false)
    }

    /**
     * Asks for confirmation on back press; only a positive answer leaves the game.
     */
    inner class LeaveGameCallback(enabled: Boolean) : OnBackPressedCallback(enabled) {
        override fun handleOnBackPressed() {
            UiUtils.showConfirmDialog(
                parentActivity,
                title = parentActivity.getString(R.string.leave_game),
                message = parentActivity.getString(R.string.leave_game_msg),
                onPositive = { leaveGame() },
                onNegative = { /* stay */ }
            )
        }

        private fun leaveGame() {
            parentActivity.viewModel.resetGameState()

            // Removing the callback first lets later back presses reach the default handler during
            // navigation.
            remove()
            parentActivity.viewModel.gameSession?.stopListening()
            UiUtils.navigate(this@OnlineGameFragment, OnlineGameFragmentDirections.actionOnlineGameFragmentToHomeFragment())
        }
    }

    /**
     * The forever observers are not tied to any lifecycle, so they are removed here along with the
     * timer and the peer listener.
     */
    override fun onDetach() {
        super.onDetach()
        turnTimer?.cancel()
        parentActivity.viewModel.gameSession?.stopListening()
        parentActivity.viewModel.gameSession?.gameMessages?.apply {
            gameDataObserver?.let { removeObserver(it) }
        }
        parentActivity.viewModel.gameSession?.opponentDisconnected?.apply {
            opponentDisconnectedObserver?.let { removeObserver(it) }
        }
    }

}
