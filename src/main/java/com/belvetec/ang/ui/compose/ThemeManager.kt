/*
 * Picks the Material colour scheme for the general screens from two MMKV settings, night mode and
 * dynamic colour. Each setter persists its value and also writes it to Compose state. AppTheme
 * reads that state first and falls back to the stored setting, so screens already composed
 * recompose with the new scheme.
 */
package com.belvetec.ang.ui.compose

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.belvetec.ang.handler.MmkvManager

/**
 * Theme of the general screens: night mode ("0" follows the system, "1" light, "2" dark) and
 * dynamic colour (API 31 and up). Both are Compose state, so a change restyles open screens at once.
 */
object ThemeManager {
    /**
     * Both stay null until a setter runs in this process; null makes AppTheme read the persisted
     * setting instead.
     */
    private var storedMode by mutableStateOf<String?>(null)
    private var storedDynamicColor by mutableStateOf<Boolean?>(null)

    fun setThemeMode(mode: String) {
        MmkvManager.encodeSettings("pref_ui_mode_night", mode)
        storedMode = mode
    }

    fun setDynamicColorEnabled(enabled: Boolean) {
        MmkvManager.encodeSettings("pref_dynamic_color", enabled)
        storedDynamicColor = enabled
    }

    @Composable
    fun AppTheme(content: @Composable () -> Unit) {
        // Any mode other than "1" or "2", including the default "0", follows the system setting.
        val mode = storedMode ?: MmkvManager.decodeSettingsString("pref_ui_mode_night", "0")
        val dark = when (mode) {
            "1" -> false
            "2" -> true
            else -> isSystemInDarkTheme()
        }
        val dynamic = (storedDynamicColor ?: MmkvManager.decodeSettingsBool("pref_dynamic_color", true)) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        val context = LocalContext.current
        // Dynamic colour takes precedence over the plain schemes; for example, mode "2" on API 31
        // with dynamic colour on gives dynamicDarkColorScheme.
        val colors = when {
            dynamic && dark -> dynamicDarkColorScheme(context)
            dynamic -> dynamicLightColorScheme(context)
            dark -> darkColorScheme()
            else -> lightColorScheme()
        }
        MaterialTheme(colorScheme = colors, content = content)
    }
}
