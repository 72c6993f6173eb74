package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to a view model; invoking it calls backgroundAsked on it.
 */
internal class BackgroundAskedAction(private val vm: OneBuckViewModel) : Function0<Unit> {
    override fun invoke() = vm.backgroundAsked()
}
