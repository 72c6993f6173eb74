package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to a view model; invoking it calls installUpdate on it.
 */
internal class InstallUpdateAction(private val vm: OneBuckViewModel) : Function0<Unit> {
    override fun invoke() = vm.installUpdate()
}
