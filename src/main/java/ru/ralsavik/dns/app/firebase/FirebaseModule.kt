/*
 * Hilt module installed in the singleton component that supplies Firebase Auth, Firestore,
 * Messaging and Analytics, a Google sign-in client and a FirebaseAuthHelper. Because every
 * provider is marked @Singleton, each object is built once per application component and shared by
 * every injection point. The sign-in client asks Google for an ID token bound to the web client ID
 * string resource, and for the account email.
 */
package ru.ralsavik.dns.app.firebase

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import ru.ralsavik.dns.app.R

/**
 * Hilt модуль для предоставления зависимостей Firebase
 */
@Module
@InstallIn(SingletonComponent::class)
object FirebaseModule {

    @Provides
    @Singleton
    fun provideFirebaseAuth(): FirebaseAuth {
        return FirebaseAuth.getInstance()
    }

    @Provides
    @Singleton
    fun provideFirebaseFirestore(): FirebaseFirestore {
        return FirebaseFirestore.getInstance()
    }
    
    @Provides
    @Singleton
    fun provideFirebaseMessaging(): FirebaseMessaging {
        return FirebaseMessaging.getInstance()
    }
    
    @Provides
    @Singleton
    fun provideGoogleSignInClient(@ApplicationContext context: Context): GoogleSignInClient {
        // requestIdToken makes the returned Google account carry an ID token; requestEmail adds
        // the email address.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        
        return GoogleSignIn.getClient(context, gso)
    }
    
    @Provides
    @Singleton
    fun provideFirebaseAnalytics(@ApplicationContext context: Context): FirebaseAnalytics {
        // The application context is used, so this process-wide singleton holds no activity.
        return FirebaseAnalytics.getInstance(context)
    }
    
    @Provides
    @Singleton
    fun provideFirebaseAuthHelper(@ApplicationContext context: Context): FirebaseAuthHelper {
        // The helper gets the application context; @Singleton keeps one shared instance.
        return FirebaseAuthHelper(context)
    }
}
