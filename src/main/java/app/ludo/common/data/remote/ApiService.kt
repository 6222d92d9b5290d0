package app.ludo.common.data.remote

import app.ludo.common.data.model.ApiResponse
import app.ludo.common.data.model.LeaderboardRequest
import app.ludo.common.data.model.PlayerScoreInfo
import app.ludo.common.data.model.TablePoll
import game.core.app.model.match.MatchInfo
import ludo.game.core.model.GameMessage
import ludo.game.core.model.PlayerInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** The game server's endpoints (see stubs/game/server/GameServer.kt). */
interface ApiService {

    /** The stored record; [defaults] is stored first when the player is new. */
    @POST("players/{userId}/load")
    fun loadPlayer(@Path("userId") userId: String, @Body defaults: PlayerInfo): Call<ApiResponse<PlayerInfo>>

    /** Overwrites the record and stamps lastActive. */
    @PUT("players/{userId}")
    fun savePlayer(@Path("userId") userId: String, @Body info: PlayerInfo): Call<ApiResponse<PlayerInfo>>

    /**
     * The rows for the request's column, period and page.
     */
    @POST("leaderboard/{userId}/scores")
    fun getScores(
        @Path("userId") userId: String,
        @Body request: LeaderboardRequest
    ): Call<ApiResponse<List<PlayerScoreInfo>>>

    /**
     * The rank of [userId] under the same query as getScores.
     */
    @POST("leaderboard/{userId}/rank")
    fun getRank(@Path("userId") userId: String, @Body request: LeaderboardRequest): Call<ApiResponse<Long>>

    /** A new table with [host] seated; answers its 5-digit code. */
    @POST("tables")
    fun createTable(@Body host: PlayerInfo): Call<ApiResponse<Int>>

    /** True when the table exists and has a free seat for [userId]. */
    @GET("tables/{code}/open")
    fun isTableOpen(@Path("code") code: Int, @Query("userId") userId: String): Call<ApiResponse<Boolean>>

    /** Takes the table's free seat; answers the match with both seats. */
    @POST("tables/{code}/join")
    fun joinTable(@Path("code") code: Int, @Body player: PlayerInfo): Call<ApiResponse<MatchInfo>>

    /** Pairs [player] into a waiting random match, or opens one that waits. */
    @POST("matches")
    fun findMatch(@Body player: PlayerInfo): Call<ApiResponse<MatchInfo>>

    /**
     * GameSession2 calls this on every tick. The reply holds the match, the messages queued since
     * the last poll, and whether the other player is gone.
     */
    @GET("tables/{code}/poll")
    fun poll(@Path("code") code: Int, @Query("userId") userId: String): Call<ApiResponse<TablePoll>>

    /** Queues [message] for the table's other player (message.senderId is the sender). */
    @POST("tables/{code}/messages")
    fun sendMessage(@Path("code") code: Int, @Body message: GameMessage): Call<ApiResponse<Boolean>>

    /**
     * Sent once when a session stops, so the other player's next poll finds this player gone.
     */
    @POST("tables/{code}/leave")
    fun leaveTable(@Path("code") code: Int, @Query("userId") userId: String): Call<ApiResponse<Boolean>>
}
