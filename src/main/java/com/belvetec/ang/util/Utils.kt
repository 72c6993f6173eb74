package com.belvetec.ang.util

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.File
import java.net.URI
import java.util.UUID

object Utils {
    /** Flags for receivers of the app's own broadcasts: never exported. */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    /** The folder of the core's data files (geo files); created when missing. */
    fun userAssetPath(context: Context): String =
        File(context.filesDir, "assets").apply { mkdirs() }.absolutePath

    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    /** An absolute http(s) URL with a host. */
    fun isValidUrl(text: String?): Boolean = runCatching {
        val uri = URI(text!!.trim())
        (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()
    }.getOrDefault(false)
}
