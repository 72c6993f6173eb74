package com.belvetec.ang.onebuck

/**
 * One-argument callable that passes the given string to openUrl on the bound activity.
 */
internal class OneBuckActivityOnCreateActionsClosure2(receiver: Any) : FunctionReferenceImpl(1, receiver, OneBuckActivity::class.java, "openUrl", "openUrl(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as OneBuckActivity).openUrl(p1)
}
