package ru.ralsavik.dns.app

import ru.ralsavik.dns.app.utils.LicenseManager

/**
 * Declares only the accessor. The LicenseManager it returns is supplied elsewhere, not built here.
 */
interface LicenseManagerEntryPoint {
    fun licenseManager(): LicenseManager
}
