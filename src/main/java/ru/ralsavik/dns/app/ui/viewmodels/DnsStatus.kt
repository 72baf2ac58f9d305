/*
 * Enumerates the four states a DNS connection status can take.
 */
package ru.ralsavik.dns.app.ui.viewmodels

enum class DnsStatus {
    ACTIVE, INACTIVE, CONNECTING, ERROR
}
