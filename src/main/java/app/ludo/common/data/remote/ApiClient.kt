package app.ludo.common.data.remote

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Retrofit client of the game server; callbacks run on the main thread; setting [baseUrl] rebuilds it. */
object ApiClient {

    /**
     * Built on first use; setting baseUrl drops it, so the next call builds a service for the new
     * address.
     */
    private var service: ApiService? = null

    /**
     * The system property, when set, replaces the local default.
     */
    @Volatile
    var baseUrl: String = System.getProperty("game.server.url") ?: "http://127.0.0.1:8080/"
        /**
         * This setter shares the lock with getService, so a service built for the old address is
         * not kept after the change.
         */
        @Synchronized set(value) {
            field = value
            service = null
        }

    @Synchronized
    fun getService(): ApiService = service ?: Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(ApiService::class.java)
        .also { service = it }
}
