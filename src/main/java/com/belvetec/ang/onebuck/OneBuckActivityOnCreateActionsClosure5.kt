package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls requestBatteryUnrestricted on
 * that activity.
 */
internal class OneBuckActivityOnCreateActionsClosure5(private val receiver: Any) : Function0<Unit> {
    override fun invoke() = (receiver as OneBuckActivity).requestBatteryUnrestricted()
}
