package ludo.game.core.model

class GameMessage {
    var dataCode: Int = 0          // 1 move, 2 ready, 3 chat
    var messageCode: Int = 0
    /**
     * rollDice turns a forced 5 back into 8.
     */
    var diceResult: Int? = null    // 8 travels as 5
    var gameStoneNumber: Int? = null // -1 = no move
    var chatCode: String? = null
    var senderId: String? = null
}
