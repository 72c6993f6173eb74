package com.belvetec.ang.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager

/** Starts the tunnel after boot when the user left it on ("pref_is_booted"). */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (MmkvManager.decodeSettingsBool("pref_is_booted", false)) LauncherManager.startService(context)
    }
}
