package com.belvetec.ang.root

import com.belvetec.ang.util.LogUtil

/** Whether the app may run commands as root; the answer of the last check is kept for [cachedRoot]. */
object RootManager {
    @Volatile
    private var granted = false

    fun cachedRoot(): Boolean = granted

    /**
     * Runs `su -c id` and looks for uid 0 in its output. Blocking: a rooted phone asks its user
     * here, so call it off the main thread. A missing `su` or a refusal means no root.
     */
    fun requestRoot(): Boolean {
        granted = try {
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor() == 0 && output.contains("uid=0")
        } catch (e: Exception) {
            LogUtil.e("com.example.vpn", "Root check failed", e)
            false
        }
        return granted
    }
}
