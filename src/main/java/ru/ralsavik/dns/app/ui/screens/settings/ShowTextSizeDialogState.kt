/*
 * Each call makes a new state holding false; callers must remember it, or recomposition resets it.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowTextSizeDialogState : () -> MutableState<Boolean> {

	override fun invoke(): MutableState<Boolean> {

		return mutableStateOf(false)
	}
}
