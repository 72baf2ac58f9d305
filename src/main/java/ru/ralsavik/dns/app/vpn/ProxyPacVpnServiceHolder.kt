package ru.ralsavik.dns.app.vpn

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holder для отслеживания состояния сервиса между плиткой и сервисом
 */
object ProxyPacVpnServiceHolder {
    /**
     * Atomic so the tile and the service can read and write it from different threads.
     */
    private val runningState = AtomicBoolean(false)
    
    fun isRunning(): Boolean = runningState.get()
    
    fun setRunning(value: Boolean) {
        runningState.set(value)
    }
}
