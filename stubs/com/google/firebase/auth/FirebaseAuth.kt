// Stand-in for Firebase Authentication's FirebaseAuth (not served here): accounts kept in memory, no network.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

import java.util.UUID

/**
 * One process-wide instance. E-mail accounts, Google accounts (by token) and the signed-in user
 * live in memory; every call answers with an already completed Task.
 */
class FirebaseAuth private constructor() {

    private class Account(val password: String, val user: FirebaseUser)

    private val accountsByEmail = HashMap<String, Account>()
    private val usersByGoogleToken = HashMap<String, FirebaseUser>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Fails when the e-mail already has an account; otherwise creates it and signs it in. */
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (accountsByEmail.containsKey(email)) {
            return Tasks.forException(FirebaseException("The email address is already in use by another account."))
        }
        val user = FirebaseUser(UUID.randomUUID().toString())
        accountsByEmail[email] = Account(password, user)
        return signIn(user)
    }

    /** Signs in only an existing account with its own password. */
    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accountsByEmail[email]
            ?: return Tasks.forException(FirebaseException("There is no user record corresponding to this identifier."))
        if (account.password != password) {
            return Tasks.forException(FirebaseException("The password is invalid."))
        }
        return signIn(account.user)
    }

    /** Each anonymous sign-in is a new user. */
    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser(UUID.randomUUID().toString()))

    /** The same Google token always gives the same user. */
    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        signIn(usersByGoogleToken.getOrPut(credential.token) { FirebaseUser(UUID.randomUUID().toString()) })

    /** Nothing is mailed here: succeeds for a known e-mail, fails for an unknown one. */
    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (accountsByEmail.containsKey(email)) {
            Tasks.forResult<Void>(null)
        } else {
            Tasks.forException(FirebaseException("There is no user record corresponding to this identifier."))
        }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
