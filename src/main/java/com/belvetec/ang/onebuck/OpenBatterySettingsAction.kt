package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls openBatterySettings on that
 * activity.
 */
internal class OpenBatterySettingsAction(private val activity: OneBuckActivity) : Function0<Unit> {
    override fun invoke() = activity.openBatterySettings()
}
