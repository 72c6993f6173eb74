package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to a view model; invoking it calls backgroundAsked on it.
 */
internal class OneBuckActivityOnCreateActionsClosure7(private val receiver: Any) : Function0<Unit> {
    override fun invoke() = (receiver as OneBuckViewModel).backgroundAsked()
}
