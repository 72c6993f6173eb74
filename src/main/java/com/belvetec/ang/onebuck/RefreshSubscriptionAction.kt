package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to a view model; invoking it calls refreshSubscription on it.
 */
internal class RefreshSubscriptionAction(private val vm: OneBuckViewModel) : Function0<Unit> {
    override fun invoke() = vm.refreshSubscription()
}
