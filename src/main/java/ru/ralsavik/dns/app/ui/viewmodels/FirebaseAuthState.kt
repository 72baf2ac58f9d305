package ru.ralsavik.dns.app.ui.viewmodels

import com.google.firebase.auth.FirebaseUser

/**
 * 🔥 Firebase auth state
 */
data class FirebaseAuthState(
    val isLoading: Boolean = false,
    val isAuthenticated: Boolean = false,
    val user: FirebaseUser? = null,
    val errorMessage: String? = null
)
