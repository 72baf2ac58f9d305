/*
 * Gets VPN consent, asking the system dialog only when VpnService.prepare requires it. After
 * consent, it starts AdGuardDnsVpnService with the CONNECT action. It finishes itself in both
 * cases, whether consent was given or refused.
 */
package ru.ralsavik.dns.app.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService

/**
 * Activity для запроса разрешения запуска VPN-сервиса.
 * Используется плиткой быстрых настроек для запуска VPN туннеля.
 */
class VpnPermissionActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Null means consent already exists, so no dialog is shown.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, REQUEST_PREPARE_VPN)
        } else {
            // Разрешение уже предоставлено, запускаем VPN напрямую
            startVpnAndFinish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (requestCode == REQUEST_PREPARE_VPN) {
            // Any result other than RESULT_OK, such as the user cancelling, shows a toast and
            // starts nothing.
            if (resultCode == RESULT_OK) {
                startVpnAndFinish()
            } else {
                Toast.makeText(
                    this,
                    "Разрешение на VPN не предоставлено",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    private fun startVpnAndFinish() {
        val serviceIntent = Intent(this, AdGuardDnsVpnService::class.java).apply {
            action = "ru.ralsavik.dns.app.vpn.CONNECT"
        }
        startService(serviceIntent)
        finish()
    }

    companion object {
        /**
         * Lets onActivityResult ignore results from any other request.
         */
        private const val REQUEST_PREPARE_VPN = 1001
    }
}
