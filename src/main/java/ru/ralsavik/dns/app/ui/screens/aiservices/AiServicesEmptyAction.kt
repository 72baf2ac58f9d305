/*
 * Does nothing; serves as a no-argument callback with no effect.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

internal fun AiServicesEmptyAction() {}
