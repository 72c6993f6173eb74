package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to a view model; invoking it calls installUpdate on it.
 */
internal class OneBuckActivityOnCreateActionsClosure10(receiver: Any) : FunctionReferenceImpl(0, receiver, OneBuckViewModel::class.java, "installUpdate", "installUpdate()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as OneBuckViewModel).installUpdate()
}
