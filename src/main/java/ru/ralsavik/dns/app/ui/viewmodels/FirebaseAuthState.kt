package ru.ralsavik.dns.app.ui.viewmodels

import com.google.firebase.auth.FirebaseUser

/**
 * 🔥 Firebase auth state
 */
data class FirebaseAuthState(
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = false,
    val user: FirebaseUser? = null,
    val error: String? = null
)
