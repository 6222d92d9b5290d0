/*
 * Sets up process-wide services once from the Application and keeps background music matched to
 * the music switch and to whether any activity is resumed. init registers lifecycle callbacks that
 * count resumed activities in inFront. setMusicOn and those callbacks both call updateMusic, which
 * creates one looping player or releases it.
 */
package common.startup.boot

import android.app.Activity
import android.app.Application
import android.media.MediaPlayer
import android.os.Bundle
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.rr.ludoclassical.R
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker
import common.core.app.token.TokenManager

/** Starts what the screens use: connectivity checker, sign-in, remote defaults, token store, music. */
object AppBootstrap {

    private lateinit var app: Application
    private var musicOn = false
    /**
     * Resumed activities minus paused ones; music may play only while this is above zero.
     */
    private var inFront = 0
    /**
     * Null whenever music is not playing; at most one player exists at a time.
     */
    private var player: MediaPlayer? = null

    fun init(application: Application) {
        app = application
        InternetAvailabilityChecker.init(application)
        FirebaseAuth.init(application)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(application, R.xml.remote_config_defaults)
        TokenManager.getInstance().init(application)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                inFront++
                updateMusic()
            }

            override fun onActivityPaused(activity: Activity) {
                inFront--
                updateMusic()
            }

            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** The background music loops while it is on and the app is in front. */
    fun setMusicOn(on: Boolean) {
        musicOn = on
        updateMusic()
    }

    private fun updateMusic() {
        if (musicOn && inFront > 0) {
            // app is read only here, which needs inFront above zero and so needs init, so a
            // setMusicOn call before init cannot reach it; if create returns null, music stays off
            // until the next update.
            if (player == null) player = MediaPlayer.create(app, R.raw.bg_music)?.apply {
                isLooping = true
                start()
            }
        } else {
            // The player is released rather than paused, so the next start plays the music from
            // its beginning.
            player?.release()
            player = null
        }
    }
}
