package com.belvetec.ang.helper

import android.content.Context
import android.content.Intent
import java.io.Serializable

/**
 * Broadcasts between the tunnel service and the screens, inside the app only. "key" carries the
 * message code (1 register, 2 unregister, 11 running, 12 not running, 31 start ok, 32 start failed,
 * 41 stopped, 901 traffic) and "content" its payload.
 */
object MessageHelper {
    const val ACTION_UI = "com.onebuck.vpn.action.activity"
    const val ACTION_SERVICE = "com.onebuck.vpn.action.service"

    fun sendMsg2UI(context: Context, what: Int, content: Serializable) = send(context, ACTION_UI, what, content)

    fun sendMsg2Service(context: Context, what: Int, content: Serializable) = send(context, ACTION_SERVICE, what, content)

    private fun send(context: Context, action: String, what: Int, content: Serializable) {
        context.sendBroadcast(
            Intent(action).setPackage(context.packageName).putExtra("key", what).putExtra("content", content)
        )
    }
}
