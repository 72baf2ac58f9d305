/*
 * Holds default settings for a backup server: its URL, auto-switch flag, timeout and retry policy.
 */
package ru.ralsavik.dns.app.data.model

data class BackupServerConfig(
    val serverUrl: String = "http://203.0.113.1/proxy.pac",
    val isAutoSwitchEnabled: Boolean = true,
    val connectionTimeout: Long = 10000L,
    val retryCount: Int = 3,
    val retryDelayMillis: Long = 1000L
)
