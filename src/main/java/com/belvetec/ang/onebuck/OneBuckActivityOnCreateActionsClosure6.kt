package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls openBatterySettings on that
 * activity.
 */
internal class OneBuckActivityOnCreateActionsClosure6(private val receiver: Any) : Function0<Unit> {
    override fun invoke() = (receiver as OneBuckActivity).openBatterySettings()
}
