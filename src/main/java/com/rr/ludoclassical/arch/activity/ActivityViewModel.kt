/*
 * Keeps the state the screens share for the activity's lifetime: the signed-in player's record,
 * profile and opponent LiveData, the music and sound switches, the pending join code and the
 * online GameSession2. refreshData loads the record from the game server. Each change made through
 * update is written straight back by savePlayerInfo, and setting coinsUpdated to true also saves.
 * Forever-observers store the music and sound switches in SharedPreferences and are removed in
 * onCleared.
 */
package com.rr.ludoclassical.arch.activity

import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.ludo.common.data.model.ApiResponse
import app.ludo.common.data.remote.ApiClient
import app.ludo.common.util.toCallback
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.rr.ludoclassical.R
import common.core.app.analytics.setup.AnalyticsBootstrap
import common.startup.boot.AppBootstrap
import game.core.app.data.session.GameSession2
import ludo.game.core.model.PlayerInfo
import ludo.game.core.util.AnimationHelper

/** The state the screens share: the player, the network, settings, sounds and the online session. */
class ActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the "music" and "sound" switches, both on when never set.
     */
    private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(application)
    val updateInfo = MutableLiveData<AppUpdateInfo>()

    private var networkAvailable = true
    var pendingJoinCode: Int? = null
    private var signInInProgress = false

    /**
     * Starts as an empty PlayerInfo, so update has a record to change before the server answers.
     */
    val playerInfo = MutableLiveData(PlayerInfo())
    val playerName = MutableLiveData<String>()
    val profileImageUri = MutableLiveData<Uri>()
    val opponentName = MutableLiveData<String>()
    val opponentPhoto = MutableLiveData<Uri>()
    val coinsUpdated = MutableLiveData<Boolean>()
    var gameSession: GameSession2? = null

    private val music = MutableLiveData(prefs.getBoolean("music", true))
    private val sound = MutableLiveData(prefs.getBoolean("sound", true))
    /**
     * Only a true value saves; false or null does nothing.
     */
    private val saveOnUpdate = Observer<Boolean> { if (it == true) savePlayerInfo() }
    private val musicObserver = Observer<Boolean> {
        prefs.edit().putBoolean("music", it).apply()
        AppBootstrap.setMusicOn(it)
    }
    private val soundObserver = Observer<Boolean> { prefs.edit().putBoolean("sound", it).apply() }

    /**
     * music and sound already hold values, so observeForever calls their observers at once and the
     * stored music setting reaches AppBootstrap when the model is created; coinsUpdated has no
     * value yet and does not save here.
     */
    init {
        coinsUpdated.observeForever(saveOnUpdate)
        music.observeForever(musicObserver)
        sound.observeForever(soundObserver)
    }

    val firebaseUser: FirebaseUser? get() = FirebaseAuth.getInstance().currentUser
    /**
     * Empty when nobody is signed in; savePlayerInfo checks sign-in before it uses the id.
     */
    val userId: String get() = firebaseUser?.uid ?: ""
    fun isSignedIn(): Boolean = firebaseUser != null

    fun setNetworkAvailable(available: Boolean) {
        networkAvailable = available
    }

    fun isInternetAvailable(): Boolean = networkAvailable

    fun setRoomId(roomId: Int) {
        pendingJoinCode = roomId
    }

    fun isSignInInProgress(): Boolean = signInInProgress

    fun setSignInInProgress(inProgress: Boolean) {
        signInInProgress = inProgress
        // Runs for either value; loadUserProfile itself returns when no user is signed in.
        loadUserProfile()
    }

    fun onSignInFailed() {
        signInInProgress = false
        AnimationHelper.log("sign in failed")
    }

    fun getConfigString(key: String): String = remoteConfig.getString(key)

    fun logEvent(name: String, params: Bundle) = AnalyticsBootstrap.instance.logEvent(name, params)

    fun musicEnabled(): MutableLiveData<Boolean> = music

    fun soundEnabled(): MutableLiveData<Boolean> = sound

    /** Shows the signed-in player's name and picture and loads the player's record. */
    fun loadUserProfile() {
        val user = firebaseUser ?: return
        playerName.value = user.displayName
        profileImageUri.value = user.photoUrl
        refreshData()
    }

    /** Reloads the signed-in player's record from the game server; a new player starts with 1000 coins. */
    fun refreshData() {
        val user = firebaseUser ?: return
        // Sent with every load; per ApiService it is stored only for a new player, so an existing
        // record keeps its own coins.
        val defaults = PlayerInfo(user.uid, user.displayName ?: "", user.photoUrl?.toString(), coins = 1000)
        // The server's record is applied only when the call succeeded and carried data, otherwise
        // playerInfo keeps its value; ApiClient runs callbacks on the main thread, so setting
        // value here is allowed.
        val onLoaded: (Boolean, ApiResponse<PlayerInfo>?) -> Unit = { ok, response ->
            response?.data?.let { if (ok) playerInfo.value = it }
        }
        ApiClient.getService().loadPlayer(user.uid, defaults).enqueue(onLoaded.toCallback())
    }

    private fun savePlayerInfo() {
        val info = playerInfo.value ?: return
        if (!isSignedIn()) return
        val onSaved: (Boolean, ApiResponse<PlayerInfo>?) -> Unit = { ok, _ -> if (!ok) AnimationHelper.log("save failed") }
        ApiClient.getService().savePlayer(userId, info).enqueue(onSaved.toCallback())
    }

    private fun update(change: (PlayerInfo) -> Unit) {
        val info = playerInfo.value ?: return
        // The record is changed in place and set again so observers are notified; each change
        // sends its own save, so addCoins(50) and then addWins(1) make two requests.
        change(info)
        playerInfo.value = info
        savePlayerInfo()
    }

    fun addPoints(points: Int) = update { it.score += points }

    fun addWins(wins: Int) = update { it.wins += wins }

    fun addCoins(coins: Int) = update { it.coins += coins }

    /** Counts kills, the column "PN_1". */
    fun addKills(kills: Int) = update { it.kills += kills }

    /** Leaves any online session and forgets the last opponent. */
    fun resetGameState() {
        gameSession?.close()
        gameSession = null
        opponentName.value = getApplication<Application>().getString(R.string.opponent)
        opponentPhoto.value = null
    }

    /** Plays the short sound of a game event while sounds are on. */
    fun setGameState(state: Int) {
        // state indexes SOUNDS: 0 dice roll, 1 stone move, 2 kill, 3 win, 4 lose, 5 time warning,
        // 6 safe box, 7 home, 8 chat; any other index plays nothing.
        if (sound.value != true) return
        val res = SOUNDS.getOrNull(state) ?: return
        // Each sound gets its own player, released when it finishes; when create returns null
        // nothing plays.
        MediaPlayer.create(getApplication(), res)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }

    override fun onCleared() {
        // Forever-observers are not bound to a lifecycle, so they are removed here to keep them
        // from outliving the model.
        coinsUpdated.removeObserver(saveOnUpdate)
        music.removeObserver(musicObserver)
        sound.removeObserver(soundObserver)
    }

    private companion object {
        val SOUNDS = intArrayOf(
            R.raw.dice_roll, R.raw.stone_move, R.raw.stone_kill, R.raw.game_win, R.raw.game_lose,
            R.raw.time_warning, R.raw.safe_box, R.raw.stone_home, R.raw.chat_pop
        )
    }
}
