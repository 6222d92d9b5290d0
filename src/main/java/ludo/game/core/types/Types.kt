/*
 * Move kinds the computer ranks, and the states of a stone.
 */
package ludo.game.core.types

enum class MoveType { KILL_MOVE, SAFE_MOVE, WIN_MOVE, NORMAL_MOVE }

enum class StoneState { ALIVE, DEAD, HOME }
