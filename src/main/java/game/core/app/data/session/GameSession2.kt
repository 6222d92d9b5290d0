package game.core.app.data.session

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.ludo.common.data.model.ApiResponse
import app.ludo.common.data.remote.ApiClient
import com.rr.ludoclassical.arch.activity.ContainerActivity
import game.core.app.model.match.MatchInfo
import ludo.game.core.model.GameMessage
import ludo.game.core.model.PlayerInfo
import ludo.game.core.util.AnimationHelper
import retrofit2.Call
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * One player's part in an online match or friend's table. A single background thread asks the
 * server for the seat, then polls the table every [POLL_MS] until [stopListening] or [close].
 */
class GameSession2 private constructor(
    activity: ContainerActivity,
    private var roomId: Int,
    private val mode: Int
) {

    /** Random match: this player waits in a match or is paired into one (no caller resumes one). */
    @Suppress("UNUSED_PARAMETER")
    constructor(activity: ContainerActivity, matchObject: MatchInfo?, isResumePreviousState: Boolean) :
        this(activity, 0, RANDOM)

    /** Friend's table [roomId]: its creator already made it; the other player joins it. */
    constructor(activity: ContainerActivity, roomId: Int, isRoomCreator: Boolean) :
        this(activity, roomId, if (isRoomCreator) HOST else JOIN)

    /** The match once the server answers (one seat may still wait). */
    val matchLiveData = MutableLiveData<MatchInfo>()

    /** The match once both seats are filled. */
    val opponentLiveData = MutableLiveData<MatchInfo>()

    /** The other player's messages, one value each; the observer sets null after handling. */
    val gameMessages = MutableLiveData<GameMessage>()

    /** True once the other player left or stopped polling. */
    val opponentDisconnected = MutableLiveData<Boolean>()

    private val userId = activity.viewModel.userId
    private val self = PlayerInfo(
        userId = userId,
        name = activity.viewModel.playerName.value ?: "",
        photoUrl = activity.viewModel.profileImageUri.value?.toString()
    )
    private val api = ApiClient.getService()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val inbox = ConcurrentLinkedQueue<GameMessage>()
    /**
     * One thread runs open, poll, sends and leave in order, so roomId and the flags below need no
     * locks.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "GameSession2").apply { isDaemon = true }
    }
    private val polling: ScheduledFuture<*>

    /**
     * Set on the caller's thread and read on the background thread.
     */
    @Volatile
    private var closed = false
    /**
     * This flag and the three below are touched only on the executor thread.
     */
    private var opened = false
    private var waitingReported = false
    private var paired = false
    private var gone = false

    init {
        // open runs first; the first poll waits POLL_MS.
        executor.execute { open() }
        // With a fixed delay, a slow reply pushes the next poll back instead of polls piling up.
        polling = executor.scheduleWithFixedDelay({ poll() }, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS)
    }

    /** Sends [message] to the other player, marked with this player's id. */
    fun sendMessage(message: GameMessage) {
        if (closed) return
        message.senderId = userId
        // A message sent before the table code is known (roomId 0) is dropped.
        executor.execute { if (roomId != 0) call { api.sendMessage(roomId, message) } }
    }

    /** Stops polling and tells the server this player's part is over, so the other player learns it at once. */
    fun stopListening() {
        if (closed) return
        closed = true
        // false lets a running poll finish; it then sees closed and stops.
        polling.cancel(false)
        // Queued before shutdown, so the leave still runs after any pending work.
        executor.execute { if (roomId != 0) call { api.leaveTable(roomId, userId) } }
        executor.shutdown()
    }

    /** Leaves the match or table on the server and stops everything. */
    fun close() = stopListening()

    /** Takes the seat (random match or friend's table); runs again on later ticks until it succeeds. */
    private fun open() {
        if (closed) return
        val match: MatchInfo? = when (mode) {
            RANDOM -> call { api.findMatch(self) }
            JOIN -> call { api.joinTable(roomId, self) }
            else -> null
        }
        // A host already holds its table, so it counts as open without a call. A failed call is
        // retried on the next tick.
        opened = mode == HOST || match != null
        if (match != null) {
            // A random match learns its table code here.
            roomId = match.roomId
            report(match)
        }
    }

    private fun poll() {
        if (closed) return
        // Until a seat is taken, each tick retries open instead of polling.
        if (!opened) return open()
        val result = call { api.poll(roomId, userId) } ?: return
        // Checked again because close may run during the call.
        if (closed) return
        result.match?.let { report(it) }
        inbox.addAll(result.messages)
        // Delivery happens on the main thread, where setValue is allowed.
        if (inbox.isNotEmpty()) mainHandler.post { deliver() }
        // Fires only after pairing, and only once. A missing table or a departed opponent both
        // count as gone.
        if (paired && !gone && (result.match == null || result.opponentGone)) {
            gone = true
            opponentDisconnected.postValue(true)
        }
    }

    private fun report(match: MatchInfo) {
        // Only the first answer is reported here.
        if (!waitingReported) {
            waitingReported = true
            matchLiveData.postValue(match)
        }
        // Fires once, when both seat ids are present, for example when someone joins a waiting
        // random match.
        if (!paired && match.playerAuid != null && match.playerBuid != null) {
            paired = true
            opponentLiveData.postValue(match)
        }
    }

    /** One setValue per message (postValue would merge them); held back until someone observes. */
    private fun deliver() {
        while (!closed && gameMessages.hasObservers()) {
            // Stops when the inbox is empty. Messages that arrive while nobody observes wait for a
            // later delivery.
            gameMessages.value = inbox.poll() ?: return
        }
    }

    /**
     * A network or parse error, a non-2xx reply or an ApiResponse without data all give null.
     */
    private fun <T> call(request: () -> Call<ApiResponse<T>>): T? = try {
        request().execute().body()?.data
    } catch (e: Exception) {
        AnimationHelper.log("game server: $e")
        null
    }

    private companion object {
        /**
         * 300 ms between one poll's end and the next poll's start.
         */
        const val POLL_MS = 300L
        const val RANDOM = 0
        const val HOST = 1
        const val JOIN = 2
    }
}
