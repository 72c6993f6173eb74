package com.belvetec.ang.onebuck

/**
 * One-argument callable that forwards its Boolean unchanged to confirmImport on the bound view
 * model.
 */
internal class ConfirmImportAction(private val vm: OneBuckViewModel) : Function1<Boolean, Unit> {
    override fun invoke(replace: Boolean) = vm.confirmImport(replace)
}
