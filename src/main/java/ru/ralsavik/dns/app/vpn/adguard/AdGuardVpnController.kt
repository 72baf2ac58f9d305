package ru.ralsavik.dns.app.vpn.adguard

import timber.log.Timber

/**
 * Запускает туннель DNS VPN в сервисе: по команде CONNECT и при перезапуске системой.
 */
object AdGuardVpnController {

    /**
     * Отмечает подключение и поднимает туннель для всех приложений. Если туннель уже
     * работает, startVpn сразу возвращается. Исключение (например, из startForeground)
     * оставляет состояние ERROR, чтобы следующий CONNECT не был пропущен.
     */
    fun connectOrUpdate(service: AdGuardDnsVpnService) {
        Timber.d("AdGuardVpnController: подключение DNS VPN")
        VpnState.current = VpnState.CONNECTING
        try {
            service.startVpn(null)
        } catch (e: Exception) {
            VpnState.current = VpnState.ERROR
            throw e
        }
    }
}
