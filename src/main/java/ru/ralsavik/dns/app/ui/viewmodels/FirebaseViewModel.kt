/*
 * Exposes sign-in and favorites operations to the UI, backed by an injected authentication helper
 * and data repository. Authentication calls go through one observable state flow that holds the
 * current user, a loading flag and an error message. Favorites calls report their outcome through
 * callbacks and do not touch that state. Each asynchronous call runs in the view model's coroutine
 * scope, so it is cancelled when the view model is cleared.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.firebase.FirebaseAuthHelper
import ru.ralsavik.dns.app.firebase.FirebaseDataRepository

import timber.log.Timber

/**
 * Hilt supplies the application context and both Firebase collaborators, so the view model itself
 * never builds them.
 */
@HiltViewModel
class FirebaseViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val firebaseAuthHelper: FirebaseAuthHelper,
    private val firebaseDataRepository: FirebaseDataRepository
) : ViewModel() {
    
    // Состояние аутентификации
    private val _authState = MutableStateFlow<FirebaseAuthState>(FirebaseAuthState())
    /**
     * The UI reads this read-only view; only this class writes to the mutable flow behind it.
     */
    val authState: StateFlow<FirebaseAuthState> = _authState.asStateFlow()
    
    /**
     * This block must stay below the _authState declaration, because Kotlin runs initializers in
     * declaration order and the flow must exist before checkCurrentUser writes to it.
     */
    init {
        // Проверяем текущего пользователя при инициализации
        checkCurrentUser()
    }
    
    /**
     * Проверяет текущего пользователя
     */
    private fun checkCurrentUser() {
        val user = firebaseAuthHelper.getCurrentUser()
        // The whole state is replaced rather than copied, so every field other than
        // isAuthenticated and user takes its constructor default. A null user gives
        // isAuthenticated false.
        _authState.value = FirebaseAuthState(
            isAuthenticated = user != null,
            user = user
        )
    }
    
    /**
     * Выполняет вход с помощью Email и пароля
     */
    fun signInWithEmailAndPassword(email: String, password: String) {
        // The loading state is set synchronously, before the coroutine starts, so observers see it
        // at once. copy keeps any existing user while clearing the old error.
        _authState.value = _authState.value.copy(isLoading = true, errorMessage = null)
        
        viewModelScope.launch {
            val result = firebaseAuthHelper.signInWithEmailAndPassword(email, password)
            
            // Both branches build a fresh state instead of copying. On failure, isAuthenticated
            // and user fall back to their defaults, so a user signed in earlier is dropped from
            // the state.
            result.fold(
                onSuccess = { user ->
                    _authState.value = FirebaseAuthState(
                        isAuthenticated = true,
                        user = user
                    )
                },
                onFailure = { error ->
                    _authState.value = FirebaseAuthState(errorMessage = error.message)
                    Timber.e(error, "Ошибка входа с email и паролем")
                }
            )
        }
    }
    
    /**
     * Создает нового пользователя с Email и паролем
     */
    fun createUserWithEmailAndPassword(email: String, password: String) {
        // This follows the same loading-then-replace sequence as email sign-in, so a newly created
        // account is treated as signed in.
        _authState.value = _authState.value.copy(isLoading = true, errorMessage = null)
        
        viewModelScope.launch {
            val result = firebaseAuthHelper.createUserWithEmailAndPassword(email, password)
            
            result.fold(
                onSuccess = { user ->
                    _authState.value = FirebaseAuthState(
                        isAuthenticated = true,
                        user = user
                    )
                },
                onFailure = { error ->
                    _authState.value = FirebaseAuthState(errorMessage = error.message)
                    Timber.e(error, "Ошибка создания пользователя")
                }
            )
        }
    }
    
    /**
     * Отправляет письмо для сброса пароля
     */
    fun sendPasswordResetEmail(email: String, onComplete: (Boolean) -> Unit) {
        // The auth state is left unchanged here. The caller learns the outcome only through
        // onComplete, which runs on viewModelScope's main dispatcher.
        viewModelScope.launch {
            val result = firebaseAuthHelper.sendPasswordResetEmail(email)
            
            result.fold(
                onSuccess = {
                    onComplete(true)
                },
                onFailure = { error ->
                    Timber.e(error, "Ошибка отправки письма для сброса пароля")
                    onComplete(false)
                }
            )
        }
    }
    
    /**
     * Выполняет выход из аккаунта
     */
    fun signOut() {
        firebaseAuthHelper.signOut()
        // Resetting to a default state after the helper call clears the user, any error and the
        // loading flag for observers.
        _authState.value = FirebaseAuthState()
    }
    
    /**
     * Создает интент для входа через Google
     */
    fun createGoogleSignInIntent(): Intent {
        // A new client is requested on every call. Its intent must be launched by the UI, and the
        // result is passed back through handleGoogleSignInResult.
        val googleSignInClient = firebaseAuthHelper.createGoogleSignInClient()
        return googleSignInClient.signInIntent
    }
    
    /**
     * Обрабатывает результат входа через Google
     */
    fun handleGoogleSignInResult(task: Task<GoogleSignInAccount>) {
        // The task comes from the activity result of the intent above, and it is resolved with the
        // same loading, success and failure handling as the other sign-in methods.
        _authState.value = _authState.value.copy(isLoading = true, errorMessage = null)
        
        viewModelScope.launch {
            val result = firebaseAuthHelper.handleSignInResult(task)
            
            result.fold(
                onSuccess = { user ->
                    _authState.value = FirebaseAuthState(
                        isAuthenticated = true,
                        user = user
                    )
                },
                onFailure = { error ->
                    _authState.value = FirebaseAuthState(errorMessage = error.message)
                    Timber.e(error, "Ошибка входа через Google")
                }
            )
        }
    }
    
    /**
     * Выполняет анонимный вход
     */
    fun signInAnonymously() {
        // Anonymous sign-in uses the same pattern, so success sets isAuthenticated true just as a
        // full account does.
        _authState.value = _authState.value.copy(isLoading = true, errorMessage = null)
        
        viewModelScope.launch {
            val result = firebaseAuthHelper.signInAnonymously()
            
            result.fold(
                onSuccess = { user ->
                    _authState.value = FirebaseAuthState(
                        isAuthenticated = true,
                        user = user
                    )
                },
                onFailure = { error ->
                    _authState.value = FirebaseAuthState(errorMessage = error.message)
                    Timber.e(error, "Ошибка анонимного входа")
                }
            )
        }
    }
    
    /**
     * Добавляет новость в избранное пользователя
     */
    fun addToFavorites(newsItem: NewsItem, onComplete: (Boolean) -> Unit) {
        // If the view model is cleared before the repository call finishes, the coroutine is
        // cancelled and onComplete is never invoked.
        viewModelScope.launch {
            val result = firebaseDataRepository.addToFavorites(newsItem)
            
            result.fold(
                onSuccess = {
                    onComplete(true)
                },
                onFailure = { error ->
                    Timber.e(error, "Ошибка добавления в избранное")
                    onComplete(false)
                }
            )
        }
    }
    
    /**
     * Удаляет новость из избранного пользователя
     */
    fun removeFromFavorites(newsItemId: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            val result = firebaseDataRepository.removeFromFavorites(newsItemId)
            
            // Failures are logged and collapsed to false, so the caller cannot tell what kind of
            // error occurred.
            result.fold(
                onSuccess = {
                    onComplete(true)
                },
                onFailure = { error ->
                    Timber.e(error, "Ошибка удаления из избранного")
                    onComplete(false)
                }
            )
        }
    }
    
    /**
     * Получает список избранных новостей пользователя
     */
    fun getFavorites(onComplete: (List<NewsItem>) -> Unit) {
        viewModelScope.launch {
            // collect keeps running until the scope is cancelled, so onComplete may be called once
            // for every emission. Each call to getFavorites starts another collector. A failed
            // emission produces an empty list, which looks the same as having no favorites.
            firebaseDataRepository.getFavorites().collect { result ->
                result.fold(
                    onSuccess = { newsItems ->
                        onComplete(newsItems)
                    },
                    onFailure = { error ->
                        Timber.e(error, "Ошибка получения избранного")
                        onComplete(emptyList())
                    }
                )
            }
        }
    }
    
    /**
     * Проверяет, находится ли новость в избранном пользователя
     */
    fun isFavorite(newsItemId: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            // A failed check reports false, which the caller cannot tell apart from a news item
            // that is simply not in the favorites.
            val result = firebaseDataRepository.isFavorite(newsItemId)
            
            result.fold(
                onSuccess = { isFavorite ->
                    onComplete(isFavorite)
                },
                onFailure = { error ->
                    Timber.e(error, "Ошибка проверки наличия в избранном")
                    onComplete(false)
                }
            )
        }
    }
}
