// Stand-in for Firebase Authentication's GoogleAuthProvider (not served here).
package com.google.firebase.auth

object GoogleAuthProvider {
    /** Needs at least one of the two Google tokens. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(idToken ?: accessToken ?: throw IllegalArgumentException("Must specify an idToken or an accessToken."))
}
