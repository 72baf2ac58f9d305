package ru.ralsavik.dns.app.data.model

/**
 * Режим VPN-подключения. Имя режима хранится в настройках (`vpn_mode`).
 */
enum class VpnMode {
    DNS_ONLY,
    PROXY_PAC,
    DISABLED
}
