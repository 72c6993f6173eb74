package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls requestBatteryUnrestricted on
 * that activity.
 */
internal class RequestBatteryUnrestrictedAction(private val activity: OneBuckActivity) : Function0<Unit> {
    override fun invoke() = activity.requestBatteryUnrestricted()
}
