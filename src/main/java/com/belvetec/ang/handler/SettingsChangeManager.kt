package com.belvetec.ang.handler

/** Settings changes that the main screen applies when it is next shown. */
object SettingsChangeManager {
    @Volatile
    private var setupGroupTab = false

    fun makeSetupGroupTab() {
        setupGroupTab = true
    }

    /** True once after [makeSetupGroupTab]. */
    fun consumeSetupGroupTab(): Boolean = setupGroupTab.also { setupGroupTab = false }
}
