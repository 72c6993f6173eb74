/*
 * Stores the chosen app language as a language tag in the settings store and turns it into a
 * Locale when one is needed. The two-argument setApplicationLanguage also pushes that locale into
 * the application resources at once. localizedContext reads the stored code again each time it
 * wraps a context, and an empty code is treated like "auto".
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/** The app language, stored under "pref_language" ("auto" follows the system). */
object AppLocaleManager {
    private const val KEY = "pref_language"

    fun setApplicationLanguage(code: String) {
        MmkvManager.encodeSettings(KEY, code)
    }

    fun setApplicationLanguage(code: String, context: Context) {
        setApplicationLanguage(code)
        // The code is stored before this check, so choosing "auto" is saved but leaves the
        // resources already in use unchanged.
        val locale = locale(code) ?: return
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList(locale))
        @Suppress("DEPRECATION")
        context.applicationContext.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }

    /** [context] with the stored language applied; the context itself while it is "auto". */
    fun localizedContext(context: Context): Context {
        val locale = locale(MmkvManager.decodeSettingsString(KEY, "auto")) ?: return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList(locale))
        return context.createConfigurationContext(configuration)
    }

    /**
     * Null, empty and "auto" give null, which both callers read as "keep the system locale"; any
     * other text goes to Locale.forLanguageTag, so "tr" gives Turkish.
     */
    private fun locale(code: String?): Locale? =
        code?.takeIf { it.isNotEmpty() && it != "auto" }?.let { Locale.forLanguageTag(it) }
}
