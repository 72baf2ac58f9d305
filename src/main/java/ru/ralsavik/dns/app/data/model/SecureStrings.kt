package ru.ralsavik.dns.app.data.model

/**
 * Скрытые строки приложения. Их закодированные значения в исходники не входят, поэтому
 * здесь отдаются значения по умолчанию из открытых конфигураций.
 */
object SecureStrings {

    /**
     * URL PAC-файла запасного сервера. Скрытого значения нет, поэтому берётся адрес по
     * умолчанию из BackupServerConfig; VpnModeManager сначала читает настройку `backup_server_url`.
     */
    fun backupServerPacUrl(): String = BackupServerConfig().serverUrl
}
