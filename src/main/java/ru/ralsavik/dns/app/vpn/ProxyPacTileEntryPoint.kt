package ru.ralsavik.dns.app.vpn

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import ru.ralsavik.dns.app.utils.VpnModeManager

/**
 * Entry point для плитки PROXY_PAC: Hilt её не внедряет, а включение режима идёт через VpnModeManager.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ProxyPacTileEntryPoint {
    fun vpnModeManager(): VpnModeManager
}
