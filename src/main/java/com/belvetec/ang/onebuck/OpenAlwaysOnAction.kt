package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls openAlwaysOn on that activity.
 */
internal class OpenAlwaysOnAction(private val activity: OneBuckActivity) : Function0<Unit> {
    override fun invoke() = activity.openAlwaysOn()
}
