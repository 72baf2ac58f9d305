package ru.ralsavik.dns.app.vpn.adguard

/**
 * Состояние DNS VPN на весь процесс. AdGuardDnsVpnService меняет `current` при запуске,
 * ошибке и остановке, а перед повторным запуском проверяет его.
 */
enum class VpnState {
    CONNECTED,
    CONNECTING,
    ERROR,
    DISCONNECTED;

    companion object {
        @Volatile
        var current: VpnState = DISCONNECTED
    }
}
