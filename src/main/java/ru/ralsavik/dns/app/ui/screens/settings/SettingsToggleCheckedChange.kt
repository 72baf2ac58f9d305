/*
 * Lets a Boolean toggle listener run a callback, discarding the checked value.
 */
package ru.ralsavik.dns.app.ui.screens.settings

internal class SettingsToggleCheckedChange(
	private val onCheckedChange: () -> Unit,
) : (Boolean) -> Unit {

	override fun invoke(_checked: Boolean) {

		onCheckedChange()
	}
}
