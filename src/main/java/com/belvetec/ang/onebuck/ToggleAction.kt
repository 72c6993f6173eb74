package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls toggle on that activity.
 */
internal class ToggleAction(private val activity: OneBuckActivity) : Function0<Unit> {
    override fun invoke() = activity.toggle()
}
