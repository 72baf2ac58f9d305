package ru.ralsavik.dns.app.domain.model

import java.time.LocalDate

// Состояние геймификации пользователя
data class GamificationState(
    val totalXp: Int = 0,
    val level: Int = 1,
    val streakDays: Int = 0,
    val lastReadDate: LocalDate? = null,
    val badges: List<Badge> = emptyList()
)
