package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls pasteLink on that activity.
 */
internal class OneBuckActivityOnCreateActionsClosure3(receiver: Any) : FunctionReferenceImpl(0, receiver, OneBuckActivity::class.java, "pasteLink", "pasteLink()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as OneBuckActivity).pasteLink()
}
