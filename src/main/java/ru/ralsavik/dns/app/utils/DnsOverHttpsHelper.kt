package ru.ralsavik.dns.app.utils

import android.content.Context
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Helper для DNS over HTTPS
 */
@Singleton
class DnsOverHttpsHelper @Inject constructor(
    private val context: Context
)
