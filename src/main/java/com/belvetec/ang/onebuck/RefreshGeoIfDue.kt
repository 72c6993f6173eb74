package com.belvetec.ang.onebuck

import android.content.Context
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.File
import okhttp3.Request

/**
 * Refresh geosite.dat / geoip.dat from the server, throttled to once a
 * day. Files are downloaded to *.tmp and renamed only once fully
 * validated (size floor + content marker); any failure keeps the
 * existing files untouched.
 */
suspend fun refreshGeoIfDue(context: Context) {
    val last = MmkvManager.decodeSettingsLong("onebuck_geo_updated", 0L)
    // 86_400_000 ms = 24 h. With no stored time (0) a refresh is always due.
    if (System.currentTimeMillis() - last < OneBuckManager.GEO_REFRESH_MILLIS) return

    val dir = File(Utils.userAssetPath(context))
    // name, minimum plausible size (bytes), content marker
    val targets = listOf(
        Triple("geosite.dat", 20_000L, "WHITELIST"),
        Triple("geoip.dat", 100_000L, "DIRECT"),
    )
    // Held back until every target validates, so the files are replaced together or not at all.
    val downloaded = mutableListOf<Pair<File, File>>()   // tmp -> final
    for ((name, minSize, marker) in targets) {
        val tmp = File(dir, "$name.tmp")
        // Network and I/O exceptions count as a failed target and are logged.
        val ok = runCatching {
            val req = Request.Builder()
                .url("${OneBuckManager.GEO_BASE_URL}/$name")
                .header("User-Agent", OneBuckManager.USER_AGENT)
                .build()
            OneBuckManager.http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching false
                resp.body!!.byteStream().use { input ->
                    tmp.outputStream().use { input.copyTo(it) }
                }
                // ISO-8859-1 maps each byte to one char, so the marker can be found in binary
                // data. The whole file is read into memory.
                tmp.length() >= minSize &&
                    tmp.readBytes().toString(Charsets.ISO_8859_1).contains(marker)
            }
        }.onFailure { LogUtil.e("com.onebuck.vpn", "OneBuck: geo download failed for $name", it) }
            .getOrDefault(false)

        if (!ok) {
            // Partial failure: drop this round entirely; the existing
            // files stay, the .tmp files are cleaned up.
            tmp.delete()
            // Also removes temp files of targets that already validated this round.
            downloaded.forEach { (t, _) -> t.delete() }
            return
        }
        downloaded.add(tmp to File(dir, name))
    }
    // Both validated — swap them in, copying when the rename fails.
    downloaded.forEach { (tmp, final) ->
        if (!tmp.renameTo(final)) {
            // Fallback when renameTo fails: overwrite by copy, then remove the temp file.
            tmp.copyTo(final, overwrite = true); tmp.delete()
        }
    }
    // Recorded only after a full swap, so a failed round is retried on the next call.
    MmkvManager.encodeSettings("onebuck_geo_updated", System.currentTimeMillis())
}
