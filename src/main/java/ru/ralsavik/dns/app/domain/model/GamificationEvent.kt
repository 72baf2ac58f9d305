/*
 * Sealed gamification events; the one subtype reports a badge unlock and carries that Badge.
 */
package ru.ralsavik.dns.app.domain.model

// События геймификации
sealed class GamificationEvent {
    data class BadgeUnlocked(val badge: Badge) : GamificationEvent()
}
