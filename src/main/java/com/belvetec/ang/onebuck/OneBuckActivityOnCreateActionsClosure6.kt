package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls openBatterySettings on that
 * activity.
 */
internal class OneBuckActivityOnCreateActionsClosure6(receiver: Any) : FunctionReferenceImpl(0, receiver, OneBuckActivity::class.java, "openBatterySettings", "openBatterySettings()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as OneBuckActivity).openBatterySettings()
}
