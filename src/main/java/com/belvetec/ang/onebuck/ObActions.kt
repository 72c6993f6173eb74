package com.belvetec.ang.onebuck

/** Every wired action the UI can fire, gathered once. */
class ObActions(
    val toggle: () -> Unit,
    val openUrl: (String) -> Unit,
    val paste: () -> Unit,
    val scan: () -> Unit,
    val refresh: () -> Unit,
    val advanced: () -> Unit,
    val allowBackground: () -> Unit,
    val batterySettings: () -> Unit,
    val backgroundAsked: () -> Unit,
    val sendReport: (text: String, email: String, onDone: () -> Unit) -> Unit,
    val alwaysOn: () -> Unit,
    val apps: () -> Unit,
    val update: () -> Unit,
    val checkUpdate: () -> Unit,
    val confirmImport: (success: Boolean) -> Unit,
    val setLanguage: (tag: String) -> Unit,
)
