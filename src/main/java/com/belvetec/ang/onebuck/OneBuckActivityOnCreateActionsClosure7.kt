package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to a view model; invoking it calls backgroundAsked on it.
 */
internal class OneBuckActivityOnCreateActionsClosure7(receiver: Any) : FunctionReferenceImpl(0, receiver, OneBuckViewModel::class.java, "backgroundAsked", "backgroundAsked()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as OneBuckViewModel).backgroundAsked()
}
