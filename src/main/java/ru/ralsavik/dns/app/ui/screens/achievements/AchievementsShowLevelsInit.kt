/*
 * Creates a fresh Boolean state, starting as false, for showing levels.
 */
package ru.ralsavik.dns.app.ui.screens.achievements

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun AchievementsShowLevelsInit(): MutableState<Boolean> = mutableStateOf(false)
