package com.belvetec.ang.onebuck

/**
 * One-argument callable that passes the given string to openUrl on the bound activity.
 */
internal class OpenUrlAction(private val activity: OneBuckActivity) : Function1<String, Unit> {
    override fun invoke(url: String) = activity.openUrl(url)
}
