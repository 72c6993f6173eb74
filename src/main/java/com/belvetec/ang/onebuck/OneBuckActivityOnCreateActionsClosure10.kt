package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to a view model; invoking it calls installUpdate on it.
 */
internal class OneBuckActivityOnCreateActionsClosure10(private val receiver: Any) : Function0<Unit> {
    override fun invoke() = (receiver as OneBuckViewModel).installUpdate()
}
