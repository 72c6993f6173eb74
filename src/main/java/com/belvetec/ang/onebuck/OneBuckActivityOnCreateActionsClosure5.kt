package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls requestBatteryUnrestricted on
 * that activity.
 */
internal class OneBuckActivityOnCreateActionsClosure5(receiver: Any) : FunctionReferenceImpl(0, receiver, OneBuckActivity::class.java, "requestBatteryUnrestricted", "requestBatteryUnrestricted()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as OneBuckActivity).requestBatteryUnrestricted()
}
