package com.belvetec.ang.onebuck

/**
 * Three-argument callable that forwards two strings and a completion callback, in the same order,
 * to sendReport.
 */
internal class OneBuckActivityOnCreateActionsClosure8(private val receiver: Any) : Function3<String, String, Function0<Unit>, Unit> {
    override fun invoke(p1: String, p2: String, p3: Function0<Unit>) = (receiver as OneBuckViewModel).sendReport(p1, p2, p3)
}
