package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to a view model; invoking it calls refreshSubscription on it.
 */
internal class OneBuckActivityOnCreateActionsClosure4(receiver: Any) : FunctionReferenceImpl(0, receiver, OneBuckViewModel::class.java, "refreshSubscription", "refreshSubscription()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as OneBuckViewModel).refreshSubscription()
}
