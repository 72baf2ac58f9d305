/*
 * Lets code that Hilt cannot inject obtain the singleton-scoped LicenseManager through
 * EntryPoints.
 */
package ru.ralsavik.dns.app

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import ru.ralsavik.dns.app.utils.LicenseManager

@EntryPoint
@InstallIn(SingletonComponent::class)
interface LicenseManagerEntryPoint {
    fun licenseManager(): LicenseManager
}
