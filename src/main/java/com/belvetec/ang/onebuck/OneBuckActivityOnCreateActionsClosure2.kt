package com.belvetec.ang.onebuck

/**
 * One-argument callable that passes the given string to openUrl on the bound activity.
 */
internal class OneBuckActivityOnCreateActionsClosure2(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as OneBuckActivity).openUrl(p1)
}
