package com.belvetec.ang.onebuck

/**
 * Three-argument callable that forwards two strings and a completion callback, in the same order,
 * to sendReport.
 */
internal class SendReportAction(private val vm: OneBuckViewModel) : Function3<String, String, Function0<Unit>, Unit> {
    override fun invoke(message: String, email: String, onSent: Function0<Unit>) = vm.sendReport(message, email, onSent)
}
