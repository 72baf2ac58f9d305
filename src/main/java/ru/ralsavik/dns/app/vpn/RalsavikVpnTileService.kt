/*
 * Provides a Quick Settings tile that toggles the DNS VPN service and shows whether it runs. Each
 * refresh reads AdGuardDnsVpnService.isRunning(). While the tile is listening, a broadcast
 * receiver refreshes it on the state-changed action. A click sends a disconnect action when the
 * service runs; otherwise it opens VpnPermissionActivity if consent is still needed, or stops
 * ProxyPacVpnService and starts the DNS service in the foreground.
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

import androidx.core.content.ContextCompat

import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService

import timber.log.Timber

class RalsavikVpnTileService : TileService() {

    /**
     * One instance per service object, so onStartListening and onStopListening register and
     * unregister the same receiver.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "ru.ralsavik.dns.app.vpn.STATE_CHANGED") {
                updateTileState()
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
            // A failed registration is ignored, so the tile still shows the state read below but
            // gets no live updates.
            registerReceiver(stateReceiver, IntentFilter("ru.ralsavik.dns.app.vpn.STATE_CHANGED"))
        } catch (_: Exception) {
        }
        updateTileState()
    }

    override fun onStopListening() {
        super.onStopListening()
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // empty catch absorbs that, e.g. after a failed registration.
            unregisterReceiver(stateReceiver)
        } catch (_: Exception) {
        }
    }

    override fun onClick() {
        super.onClick()

        // The state is read at click time, and a click while the service runs always disconnects.
        if (AdGuardDnsVpnService.isRunning()) {
            val intent = Intent(this, AdGuardDnsVpnService::class.java).apply {
                action = "ru.ralsavik.dns.app.vpn.DISCONNECT"
            }
            startService(intent)
        } else {
            // Returns null once the user has granted VPN consent to this app, otherwise an Intent
            // for the system consent dialog.
            val prepareIntent = VpnService.prepare(this)
            if (prepareIntent != null) {
                // NEW_TASK is required because the activity is started from a service context.
                val activityIntent = Intent(this, VpnPermissionActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Нужно разрешение пользователя на VPN, открываем Activity с запросом.
                unlockAndRun {
                    // unlockAndRun makes the user unlock a locked device first and runs the block
                    // only after that.
                    startActivityAndCollapse(activityIntent)
                }
            } else {
                // Разрешение есть, запускаем сразу в фоне без закрытия шторки
                try {
                    // The proxy service is stopped before the DNS service starts; a failure is
                    // only logged, so the connect still goes ahead.
                    val stopProxyIntent = Intent(this, ProxyPacVpnService::class.java).apply {
                        action = "ru.ralsavik.dns.app.vpn.ACTION_STOP_PROXY_PAC"
                    }
                    startService(stopProxyIntent)
                } catch (e: Exception) {
                    Timber.w(e, "RalsavikVpnTileService: Ошибка остановки запасного сервера")
                }

                val connectIntent = Intent(this, AdGuardDnsVpnService::class.java).apply {
                    action = "ru.ralsavik.dns.app.vpn.CONNECT"
                }
                unlockAndRun {
                    // Foreground start is used so the service may start from the background on
                    // Android 8 and later.
                    ContextCompat.startForegroundService(this, connectIntent)
                }
            }
        }

        // Start and stop run asynchronously, so this refresh may still show the old state; the
        // broadcast or the next listening pass corrects it.
        updateTileState()
        qsTile?.updateTile()
        requestListeningState()
    }

    private fun updateTileState() {
        // Returns early when the system has no tile bound.
        val tile = qsTile ?: return
        val isRunning = AdGuardDnsVpnService.isRunning()

        tile.state = if (isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.qs_tile_dns_label)
        // Tile.subtitle exists only from API 29 (Q), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                tile.subtitle = getString(if (isRunning) R.string.dns_vpn_active else R.string.vpn_inactive)
            } catch (_: Exception) {
            }
        }
        try {
            tile.icon = Icon.createWithResource(this, R.drawable.ic_notification)
        } catch (_: Exception) {
        }
        tile.updateTile()
    }

    private fun requestListeningState() {
        try {
            // Asks the system to bind the tile and call onStartListening, which registers the
            // receiver and refreshes the tile again.
            TileService.requestListeningState(this, ComponentName(this, RalsavikVpnTileService::class.java))
        } catch (_: Exception) {
        }
    }
}
