package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls openAlwaysOn on that activity.
 */
internal class OneBuckActivityOnCreateActionsClosure9(receiver: Any) : FunctionReferenceImpl(0, receiver, OneBuckActivity::class.java, "openAlwaysOn", "openAlwaysOn()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as OneBuckActivity).openAlwaysOn()
}
