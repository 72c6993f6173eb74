package com.belvetec.ang.ui.settings

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.root.RootManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val _isLoading = MutableStateFlow(false)

    /** True while a root check runs. */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val systemVpnSettingsAvailable: StateFlow<Boolean> = MutableStateFlow(
        Intent(Settings.ACTION_VPN_SETTINGS).resolveActivity(application.packageManager) != null
    ).asStateFlow()

    /** [value] trimmed when it is a duration such as "30s", "3m" or "1h30m"; null otherwise. */
    fun validateObservatoryDuration(value: String): String? =
        value.trim().takeIf { DURATION.matches(it) }

    /** [value] trimmed when it is a positive whole number; null otherwise. */
    fun validateObservatorySampling(value: String): String? =
        value.trim().takeIf { (it.toIntOrNull() ?: 0) > 0 }

    fun checkAndRequestRoot(onGranted: () -> Unit) {
        _isLoading.value = true
        viewModelScope.launch {
            val granted = withContext(Dispatchers.IO) { RootManager.requestRoot() }
            _isLoading.value = false
            if (granted) onGranted() else getApplication<Application>().toastError(R.string.toast_root_refused)
        }
    }

    private companion object {
        /** One or more number-unit parts, as the core reads durations. */
        val DURATION = Regex("""(\d+(\.\d+)?(ns|us|µs|ms|s|m|h))+""")
    }
}
