/*
 * Models an achievement badge; by default it is locked and has no unlock date.
 */
package ru.ralsavik.dns.app.domain.model

import java.time.LocalDate

data class Badge(
    val id: String,
    val title: String,
    val description: String,
    val iconName: String,
    val unlocked: Boolean = false,
    val unlockDate: LocalDate? = null
)
