// Stand-in for Firebase Auth: a local player, kept across restarts in SharedPreferences.
package com.google.firebase.auth

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.UUID

class FirebaseAuth private constructor() {

    /**
     * This stays null until init or signInLocal runs, unlike Firebase Auth, which restores a
     * persisted user by itself.
     */
    var currentUser: FirebaseUser? = null
        private set

    /** Application context, known once [init] or [signInLocal] has run. */
    internal var appContext: Context? = null
        private set

    /** Signs the saved local player in again, or a new one, saves it and makes it [currentUser]. */
    fun signInLocal(context: Context): FirebaseUser {
        appContext = context.applicationContext
        val user = readSaved() ?: FirebaseUser("local-" + UUID.randomUUID(), "Player", null)
        prefs()!!.edit()
            .putString(KEY_UID, user.uid)
            .putString(KEY_NAME, user.displayName)
            .putString(KEY_PHOTO, user.photoUrl?.toString())
            .apply()
        currentUser = user
        return user
    }

    /** Forgets the player, so a later silent sign-in fails. */
    fun signOut() {
        currentUser = null
        prefs()?.edit()?.clear()?.apply()
    }

    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readSaved(): FirebaseUser? {
        val prefs = prefs() ?: return null
        val uid = prefs.getString(KEY_UID, null) ?: return null
        val photo = prefs.getString(KEY_PHOTO, null)
        return FirebaseUser(uid, prefs.getString(KEY_NAME, null) ?: "Player", photo?.let { Uri.parse(it) })
    }

    companion object {
        private const val PREFS = "stand_in_auth"
        private const val KEY_UID = "uid"
        private const val KEY_NAME = "name"
        private const val KEY_PHOTO = "photo"

        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** Reads the saved player, if any, into [currentUser]. */
        @JvmStatic
        fun init(context: Context) {
            instance.appContext = context.applicationContext
            instance.currentUser = instance.readSaved()
        }
    }
}
