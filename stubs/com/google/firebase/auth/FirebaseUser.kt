// Stand-in for Firebase Auth's user: the signed-in player.
package com.google.firebase.auth

import android.net.Uri

class FirebaseUser(val uid: String, val displayName: String, val photoUrl: Uri?)
