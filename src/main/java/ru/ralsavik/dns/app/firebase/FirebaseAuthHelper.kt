package ru.ralsavik.dns.app.firebase

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.tasks.await

/**
 * Вход и выход через Firebase Authentication: e-mail и пароль, анонимный вход, Google.
 * Uses the same FirebaseAuth instance that FirebaseModule provides, so FirebaseDataRepository sees
 * the user signed in here. Failures come back as Result.failure, never as exceptions.
 */
class FirebaseAuthHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Текущий пользователь или null, если вход не выполнен
     */
    fun getCurrentUser(): FirebaseUser? = auth.currentUser

    /**
     * Вход с Email и паролем
     */
    suspend fun signInWithEmailAndPassword(email: String, password: String): Result<FirebaseUser> =
        signIn { auth.signInWithEmailAndPassword(email, password) }

    /**
     * Создание пользователя с Email и паролем; новый пользователь сразу входит
     */
    suspend fun createUserWithEmailAndPassword(email: String, password: String): Result<FirebaseUser> =
        signIn { auth.createUserWithEmailAndPassword(email, password) }

    /**
     * Отправка письма для сброса пароля
     */
    suspend fun sendPasswordResetEmail(email: String): Result<Unit> =
        try {
            auth.sendPasswordResetEmail(email).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * Выход из аккаунта Firebase
     */
    fun signOut() {
        auth.signOut()
    }

    /**
     * Клиент входа через Google с запросом ID-токена и e-mail (as FirebaseModule builds it)
     */
    fun createGoogleSignInClient(): GoogleSignInClient = FirebaseModule.provideGoogleSignInClient(context)

    /**
     * Завершает вход через Google: ID-токен аккаунта обменивается на пользователя Firebase
     */
    suspend fun handleSignInResult(task: Task<GoogleSignInAccount>): Result<FirebaseUser> =
        signIn {
            val account = task.await()
            auth.signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
        }

    /**
     * Анонимный вход
     */
    suspend fun signInAnonymously(): Result<FirebaseUser> = signIn { auth.signInAnonymously() }

    private suspend fun signIn(request: suspend () -> Task<AuthResult>): Result<FirebaseUser> =
        try {
            val user = request().await().user ?: throw IllegalStateException("Firebase не вернул пользователя")
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(e)
        }
}
