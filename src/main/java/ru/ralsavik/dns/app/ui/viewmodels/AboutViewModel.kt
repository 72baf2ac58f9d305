/*
 * Exposes the about screen's state as a read-only StateFlow holding the build's version name.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.ralsavik.dns.app.BuildConfig

/**
 * ViewModel экрана «О приложении»: версия берётся из BuildConfig сборки.
 */
@HiltViewModel
class AboutViewModel @Inject constructor() : ViewModel() {

    /**
     * Set once at construction. Nothing here emits again, so observers only ever see this value.
     */
    private val _uiState = MutableStateFlow(AboutUiState(versionName = BuildConfig.VERSION_NAME))
    val uiState: StateFlow<AboutUiState> = _uiState.asStateFlow()
}
