package com.belvetec.ang.onebuck

/**
 * Zero-argument callable bound to an activity; invoking it calls pasteLink on that activity.
 */
internal class PasteLinkAction(private val activity: OneBuckActivity) : Function0<Unit> {
    override fun invoke() = activity.pasteLink()
}
