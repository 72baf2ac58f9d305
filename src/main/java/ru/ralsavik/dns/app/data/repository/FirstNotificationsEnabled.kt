/*
 * Suspends until the flow's first value arrives, then stops collecting and returns that value.
 */
package ru.ralsavik.dns.app.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

suspend fun firstNotificationsEnabled(preferences: Flow<Boolean>): Boolean =
    preferences.first()
