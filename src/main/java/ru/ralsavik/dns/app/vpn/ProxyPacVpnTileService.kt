/*
 * Shows and toggles a Quick Settings tile whose on/off state comes only from the flag in
 * ProxyPacVpnServiceHolder. A click either sends the stop action to ProxyPacVpnService, opens
 * VpnPermissionActivity when VPN consent is still missing, or asks VpnModeManager on a coroutine
 * to switch to PROXY_PAC mode. While the tile is listening, a receiver for the start and stop
 * actions redraws it from the same flag.
 */
package ru.ralsavik.dns.app.vpn

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.R

/**
 * TileService для быстрого включения/выключения режима PROXY_PAC через быстрые настройки Android.
 */
class ProxyPacVpnTileService : TileService() {

    /**
     * Runs on the main thread; SupervisorJob keeps one failed mode switch from cancelling later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The intent carries no state; the redraw reads the holder flag at the moment of the
            // broadcast.
            when (intent?.action) {
                "ru.ralsavik.dns.app.vpn.ACTION_START_PROXY_PAC", "ru.ralsavik.dns.app.vpn.ACTION_STOP_PROXY_PAC" -> {
                    updateTileState()
                }
            }
        }
    }

    override fun onTileAdded() {
        super.onTileAdded()
        updateTileState()
    }

    override fun onStartListening() {
        super.onStartListening()
        try {
            val filter = IntentFilter().apply {
                addAction("ru.ralsavik.dns.app.vpn.ACTION_START_PROXY_PAC")
                addAction("ru.ralsavik.dns.app.vpn.ACTION_STOP_PROXY_PAC")
            }
            // A failed registration is ignored; the tile is still drawn once from the holder
            // below.
            registerReceiver(stateReceiver, filter)
        } catch (_: Exception) {
        }
        updateTileState()
    }

    override fun onStopListening() {
        super.onStopListening()
        try {
            // If registration failed earlier, this throws, and the error is swallowed.
            unregisterReceiver(stateReceiver)
        } catch (_: Exception) {
        }
    }

    override fun onClick() {
        super.onClick()
        
        // Relies only on the holder flag, so the tile and the service agree only while the service
        // keeps it up to date.
        if (ProxyPacVpnServiceHolder.isRunning()) {
            val intent = Intent(this, ProxyPacVpnService::class.java).apply {
                action = "ru.ralsavik.dns.app.vpn.ACTION_STOP_PROXY_PAC"
            }
            startService(intent)
        } else {
            // A non-null intent means the user has not yet granted VPN consent to this app.
            val prepareIntent = VpnService.prepare(this)
            if (prepareIntent != null) {
                val activityIntent = Intent(this, VpnPermissionActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The activity starts only after the device is unlocked, and the shade collapses.
                unlockAndRun { startActivityAndCollapse(activityIntent) }
            } else {
                // Consent is already given. The service needs the proxy from the PAC file, so the
                // mode is switched through VpnModeManager, which loads it and starts the service.
                val vpnModeManager = EntryPointAccessors.fromApplication(
                    applicationContext,
                    ProxyPacTileEntryPoint::class.java
                ).vpnModeManager()
                // Asynchronous, so the redraw just below can still show the inactive state.
                scope.launch { vpnModeManager.switchToProxyPacMode() }
            }
        }
        
        updateTileState()
        qsTile?.updateTile()
        // Asks the system to bind the tile, so onStartListening registers the receiver and redraws
        // it.
        requestListeningState(this, ComponentName(this, ProxyPacVpnTileService::class.java))
    }

    private fun updateTileState() {
        val tile = qsTile ?: return
        val isActive = ProxyPacVpnServiceHolder.isRunning()
        tile.state = if (isActive) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.vpn_mode_proxy_pac)
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                tile.subtitle = getString(
                    if (isActive) R.string.dns_vpn_active else R.string.vpn_inactive
                )
            } catch (_: Exception) { }
        }
        try {
            tile.icon = Icon.createWithResource(this, R.drawable.ic_notification)
        } catch (_: Exception) { }
        tile.updateTile()
    }
}
