package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls toggle on that activity.
 */
internal class OneBuckActivityOnCreateActionsClosure(receiver: Any) : FunctionReferenceImpl(0, receiver, OneBuckActivity::class.java, "toggle", "toggle()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as OneBuckActivity).toggle()
}
