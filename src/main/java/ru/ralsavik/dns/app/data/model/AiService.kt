/*
 * Immutable description of one AI service, with its icon given as an Android resource id.
 */
package ru.ralsavik.dns.app.data.model

data class AiService(
    val name: String,
    val description: String,
    val url: String,
    val iconResId: Int
)
