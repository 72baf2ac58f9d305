/*
 * Immutable state holding a single version string with a fixed default.
 */
package ru.ralsavik.dns.app.ui.viewmodels

data class AboutUiState(
    val versionName: String = "3.1.0"
)
