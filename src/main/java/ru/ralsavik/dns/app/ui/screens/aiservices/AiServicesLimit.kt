/*
 * Returns 100 for any input; the value argument is ignored.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

internal fun AiServicesLimit(value: Int): Int = 100
