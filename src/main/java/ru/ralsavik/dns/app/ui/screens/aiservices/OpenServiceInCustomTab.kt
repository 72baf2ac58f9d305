/*
 * Opens the given service's URL through ChromeCustomTabsManager, passing the context and primary
 * color integer fixed at construction.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import android.content.Context
import ru.ralsavik.dns.app.data.model.AiService

internal class OpenServiceInCustomTab(private val context: Context, private val primaryColor: Int) { operator fun invoke(service: AiService) { ChromeCustomTabsManager.openCustomTab(context, service.url, primaryColor) } }
