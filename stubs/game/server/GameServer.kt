// Stand-in for the game's server: players' stats, leaderboard pages and ranks, 5-digit friends'
// tables, random matching and the relay of game messages, in memory, HTTP+JSON on 127.0.0.1 only.
package game.server

import app.ludo.common.data.model.ApiResponse
import app.ludo.common.data.model.LeaderboardRequest
import app.ludo.common.data.model.PlayerScoreInfo
import app.ludo.common.data.model.ScoreQuery
import app.ludo.common.data.model.TablePoll
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import game.core.app.model.match.MatchInfo
import ludo.game.core.model.GameMessage
import ludo.game.core.model.PlayerInfo
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Paths (JSON bodies, every answer an [ApiResponse]):
 * POST players/{id}/load, PUT players/{id}, POST leaderboard/{id}/scores, POST leaderboard/{id}/rank,
 * POST tables, GET tables/{code}/open?userId=, POST tables/{code}/join, POST matches,
 * GET tables/{code}/poll?userId=, POST tables/{code}/messages, POST tables/{code}/leave?userId=.
 */
class GameServer(private val port: Int = 0) {

    private class Table(val match: MatchInfo, val isRandom: Boolean) {
        val inbox = HashMap<String, MutableList<GameMessage>>()
        val lastPoll = HashMap<String, Long>()
        val left = HashSet<String>()

        fun seats() = listOfNotNull(match.playerAuid, match.playerBuid)
        fun other(userId: String) = seats().firstOrNull { it != userId }
    }

    private val gson = Gson()
    private val random = Random()
    private val players: MutableMap<String, PlayerInfo> = Collections.synchronizedMap(LinkedHashMap())
    private val tables: MutableMap<Int, Table> = Collections.synchronizedMap(LinkedHashMap())
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: port}/"

    /** Starts serving; returns the bound port. */
    fun start(): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val threads = Executors.newFixedThreadPool(4) { r -> Thread(r, "game-server").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        http.executor = threads
        http.start()
        server = http
        pool = threads
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Seeds a player record as given (lastActive kept). */
    fun putPlayer(info: PlayerInfo) {
        synchronized(tables) { players[info.userId] = info.copy() }
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val path = uri.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
            val query = (uri.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(tables) { route(exchange.requestMethod, path, query, body) }
        } catch (e: Exception) {
            ApiResponse<Any>(false, null, e.toString())
        }
        val bytes = gson.toJson(reply ?: ApiResponse<Any>(false, null, "no such path")).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The answer for one request, null for an unknown path. Called holding the tables' lock. */
    private fun route(method: String, p: List<String>, q: Map<String, String>, body: String): ApiResponse<*>? {
        val now = System.currentTimeMillis()
        // "METHOD first/third" path segments, e.g. "POST tables/join" for POST tables/12345/join.
        val at = "$method ${p.firstOrNull()}/${if (p.size > 2) p[2] else ""}".trimEnd('/')
        val code = if (p.size > 1) p[1].toIntOrNull() ?: -1 else -1
        return when {
            at == "POST players/load" && p.size == 3 ->
                ok(players.getOrPut(p[1]) { parse<PlayerInfo>(body).copy(userId = p[1], lastActive = now) })
            at == "PUT players" && p.size == 2 ->
                ok(parse<PlayerInfo>(body).copy(userId = p[1], lastActive = now).also { players[p[1]] = it })
            at == "POST leaderboard/scores" && p.size == 3 -> {
                val query = parse<LeaderboardRequest>(body).query
                val page = ranked(query, now).drop(maxOf(query.offset, 0))
                ok((if (query.limit > 0) page.take(query.limit) else page)
                    .map { PlayerScoreInfo(it.userId, it.name, it.photoUrl, column(it, query.column)) })
            }
            at == "POST leaderboard/rank" && p.size == 3 -> {
                val query = parse<LeaderboardRequest>(body).query
                val mine = players[p[1]]?.let { column(it, query.column) } ?: 0L
                ok(1L + ranked(query, now).count { column(it, query.column) > mine })
            }
            at == "POST tables" && p.size == 1 -> ok(newTable(parse(body), false, now).roomId)
            at == "GET tables/open" -> ok(canJoin(tables[code], q["userId"] ?: ""))
            at == "POST tables/join" -> {
                val player = parse<PlayerInfo>(body)
                val table = tables[code]
                if (table != null && canJoin(table, player.userId)) ok(seat(table, player, now))
                else ApiResponse<Any>(false, null, "Sorry Invalid Table code")
            }
            at == "POST matches" && p.size == 1 -> {
                val player = parse<PlayerInfo>(body)
                val waiting = tables.values.firstOrNull { t ->
                    val host = t.match.playerAuid ?: ""
                    t.isRandom && t.match.playerBuid == null && host != player.userId && host !in t.left &&
                        now - (t.lastPoll[host] ?: 0L) <= GONE_AFTER_MS
                }
                ok(if (waiting != null) seat(waiting, player, now) else newTable(player, true, now))
            }
            at == "GET tables/poll" -> {
                val table = tables[code] ?: return ok(TablePoll())
                val userId = q["userId"] ?: ""
                if (userId in table.seats()) table.lastPoll[userId] = now
                val other = table.other(userId)
                val gone = other != null &&
                    (other in table.left || now - (table.lastPoll[other] ?: 0L) > GONE_AFTER_MS)
                ok(TablePoll(table.match, table.inbox.remove(userId) ?: emptyList(), gone))
            }
            at == "POST tables/messages" -> {
                val message = parse<GameMessage>(body)
                val table = tables[code]
                table?.seats()?.filter { it != message.senderId && it !in table.left }
                    ?.forEach { table.inbox.getOrPut(it) { ArrayList() }.add(message) }
                ok(table != null)
            }
            at == "POST tables/leave" -> {
                val table = tables[code] ?: return ok(false)
                table.left += q["userId"] ?: ""
                if (table.left.containsAll(table.seats())) tables.remove(code)
                ok(true)
            }
            else -> null
        }
    }

    private fun newTable(host: PlayerInfo, isRandom: Boolean, now: Long): MatchInfo {
        var code: Int
        do code = 10000 + random.nextInt(90000) while (tables.containsKey(code))
        val match = MatchInfo().apply {
            matchId = (if (isRandom) "m" else "t") + code
            roomId = code
            playerAuid = host.userId
            playerAName = host.name
            playerAPhotoUrl = host.photoUrl
        }
        tables[code] = Table(match, isRandom).apply { lastPoll[host.userId] = now }
        return match
    }

    private fun canJoin(table: Table?, userId: String): Boolean =
        table != null && !table.isRandom && table.match.playerAuid != userId &&
            table.match.playerAuid !in table.left && table.match.playerBuid.let { it == null || it == userId }

    private fun seat(table: Table, player: PlayerInfo, now: Long): MatchInfo {
        table.match.playerBuid = player.userId
        table.match.playerBName = player.name
        table.match.playerBPhotoUrl = player.photoUrl
        table.lastPoll[player.userId] = now
        return table.match
    }

    /** Players active within the query's period (all when periodDays <= 0), best first. */
    private fun ranked(query: ScoreQuery, now: Long): List<PlayerInfo> = players.values
        .filter { query.periodDays <= 0 || now - it.lastActive <= query.periodDays * DAY_MS }
        .sortedByDescending { column(it, query.column) }

    private fun column(info: PlayerInfo, column: String): Long = when (column.uppercase()) {
        "COINS" -> info.coins
        "PN_1" -> info.kills
        "PN_2" -> info.wins
        else -> info.score
    }

    private fun <T> ok(data: T) = ApiResponse(true, data, null)

    private inline fun <reified T> parse(body: String): T = gson.fromJson(body, T::class.java)

    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private companion object {
        const val GONE_AFTER_MS = 15_000L
        const val DAY_MS = 86_400_000L
    }
}
