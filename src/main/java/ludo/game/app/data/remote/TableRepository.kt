package ludo.game.app.data.remote

import app.ludo.common.data.model.ApiResponse
import app.ludo.common.data.remote.ApiClient
import ludo.game.core.model.PlayerInfo
import retrofit2.Call

/** Friends' tables on the game server, known by 5-digit codes. */
class TableRepository private constructor() {

    /** A new table with this player seated; the answer is its fresh 5-digit code. */
    fun createTable(userId: String, name: String?, photoUrl: String?): Call<ApiResponse<Int>> =
        ApiClient.getService().createTable(PlayerInfo(userId = userId, name = name ?: "", photoUrl = photoUrl))

    /** True when table [code] exists and has a free seat for [userId]; the seat is taken later by GameSession2. */
    fun joinTable(userId: String, code: Int): Call<ApiResponse<Boolean>> =
        ApiClient.getService().isTableOpen(code, userId)

    companion object {
        // The private constructor leaves this the only instance.
        private val instance = TableRepository()

        // Lets Java callers write TableRepository.getInstance() without going through Companion.
        @JvmStatic
        fun getInstance(): TableRepository = instance
    }
}
