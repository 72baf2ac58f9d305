/*
 * Exercises the app's FirebaseViewModel through Firebase: email accounts, password reset,
 * anonymous and Google ID-token sign-in, and favourites under users/{uid}/favorites. Each test
 * takes the view model from a MainActivity started through the TestHost rule and calls its
 * methods. It then drains the main looper before reading authState or a callback's answer, because
 * results arrive there. A random email per test instance keeps account creation apart between
 * tests. The After step signs out so that the next test starts unauthenticated.
 */
package ru.ralsavik.dns.app.bg

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ralsavik.dns.app.BuildConfig
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.ui.viewmodels.FirebaseAuthState
import ru.ralsavik.dns.app.ui.viewmodels.FirebaseViewModel

/** Вход в Firebase и избранное в users/{uid}/favorites через FirebaseViewModel приложения. */
@RunWith(RobolectricTestRunner::class)
class FirebaseSyncTest {

    /**
     * The rule closes the launched activity after each test and resets settings and WorkManager.
     */
    @get:Rule
    val host = TestHost()

    private lateinit var firebase: FirebaseViewModel
    /**
     * JUnit makes a new instance for every test, so each test gets its own address and account.
     */
    private val email = "reader-${UUID.randomUUID()}@mail.example"

    @Before
    fun setUp() {
        val activity = host.launch(MainActivity::class.java).setup().get()
        // An activity-scoped provider returns the same view model instance the activity's screens
        // use.
        firebase = ViewModelProvider(activity)[FirebaseViewModel::class.java]
    }

    /**
     * JUnit runs this even when the test fails, so a signed-in user never carries over to the next
     * test.
     */
    @After
    fun signOut() = firebase.signOut()

    @Test
    fun accountSignInResetSignOutAndAnonymous() {
        // Creating the account also signs it in, as the next assertion checks.
        firebase.createUserWithEmailAndPassword(email, "secret1")
        val created = state().user!!.uid
        assertTrue(state().isAuthenticated)
        firebase.signOut()
        assertFalse(state().isAuthenticated)

        // A wrong password leaves the user signed out with a non-blank errorMessage. The correct
        // sign-in below must clear it to null.
        firebase.signInWithEmailAndPassword(email, "wrong")
        assertFalse(state().isAuthenticated)
        assertTrue(state().errorMessage!!.isNotBlank())
        firebase.signInWithEmailAndPassword(email, "secret1")
        // The uid matches the one from creation, so sign-in reached the existing account rather
        // than a new one.
        assertEquals(created, state().user!!.uid)
        assertNull(state().errorMessage)

        // The answer comes through the callback: true for the registered address, false for an
        // unknown one.
        assertEquals(true, answer<Boolean> { firebase.sendPasswordResetEmail(email, it) })
        assertEquals(false, answer<Boolean> { firebase.sendPasswordResetEmail("nobody@mail.example", it) })

        firebase.signInAnonymously()
        assertTrue(state().isAuthenticated)
        // The anonymous session belongs to a different user than the email account.
        assertNotEquals(created, state().user!!.uid)
    }

    @Test
    fun googleSignInIntentAndIdTokenSignIn() {
        // The sign-in intent must point at a component inside the app's own package.
        assertEquals(BuildConfig.APPLICATION_ID, firebase.createGoogleSignInIntent().component!!.packageName)

        // Аккаунт в JSON-виде, в котором библиотека хранит вход: только так ID-токен получается без Google.
        val account = GoogleSignInAccount.zab(
            """{"tokenId":"id-token-1","expirationTime":"${Long.MAX_VALUE / 1000}","grantedScopes":[],"obfuscatedIdentifier":"reader"}"""
        )!!
        // A failed task's exception message becomes errorMessage unchanged.
        firebase.handleGoogleSignInResult(Tasks.forException(IllegalStateException("Вход отменён")))
        assertEquals("Вход отменён", state().errorMessage)
        firebase.handleGoogleSignInResult(Tasks.forResult(account))
        assertTrue(state().isAuthenticated)
        // The view model's user must be the user FirebaseAuth now holds.
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, state().user!!.uid)
    }

    @Test
    fun favouritesSyncToTheUsersCollection() {
        val news = NewsItem(link = "https://www.feedportal.example/news/42.html", title = "Новость 42", description = "Текст")
        // With nobody signed in, addToFavorites answers false.
        assertEquals(false, answer<Boolean> { firebase.addToFavorites(news, it) })

        firebase.createUserWithEmailAndPassword(email, "secret1")
        val uid = state().user!!.uid
        assertEquals(true, answer<Boolean> { firebase.addToFavorites(news, it) })
        // The document id is the decimal String.hashCode() of the link. Reading Firestore directly
        // shows where the view model stored the item.
        val stored = FirebaseFirestore.getInstance().collection("users").document(uid)
            .collection("favorites").document(news.link.hashCode().toString()).get().result
        assertEquals(news.title, stored.getString("title"))
        // Only link and title are compared, and the list must hold exactly the one saved item.
        assertEquals(listOf(news.link to news.title), answer<List<NewsItem>> { firebase.getFavorites(it) }!!.map { it.link to it.title })
        assertEquals(true, answer<Boolean> { firebase.isFavorite(news.link, it) })

        // After removal, isFavorite must answer false and the list must be empty.
        assertEquals(true, answer<Boolean> { firebase.removeFromFavorites(news.link, it) })
        assertEquals(false, answer<Boolean> { firebase.isFavorite(news.link, it) })
        assertEquals(emptyList<NewsItem>(), answer<List<NewsItem>> { firebase.getFavorites(it) })
    }

    private fun state(): FirebaseAuthState {
        // The view model posts auth updates to the main looper. Without idle, the value could
        // predate the last call.
        shadowOf(Looper.getMainLooper()).idle()
        return firebase.authState.value
    }

    /** Ответ, который вызов передаёт в свой колбэк. */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T? {
        // A null return means the callback had not run by the time the looper was idle.
        var result: T? = null
        call { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }
}
