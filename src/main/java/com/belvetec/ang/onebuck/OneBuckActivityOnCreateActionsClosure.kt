package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls toggle on that activity.
 */
internal class OneBuckActivityOnCreateActionsClosure(private val receiver: Any) : Function0<Unit> {
    override fun invoke() = (receiver as OneBuckActivity).toggle()
}
