/*
 * Whatever index is passed, invoke returns the constant 100.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

internal class HundredProvider { operator fun invoke(index: Int) = 100 }
