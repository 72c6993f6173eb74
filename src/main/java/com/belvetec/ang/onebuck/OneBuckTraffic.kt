package com.belvetec.ang.onebuck

import android.app.Service
import android.os.PowerManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.TunnelVpnService
import com.belvetec.ang.dto.OutboundTrafficStat
import com.belvetec.ang.helper.MessageHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Live traffic totals and speed, sampled from the core's outbound traffic stats through
 * [CoreServiceManager.queryAllOutboundTrafficStats] and posted to the UI via [MessageHelper].
 */
object OneBuckTraffic {
    const val MSG_TRAFFIC = 901

    private var job: Job? = null
    private var up = 0L
    private var down = 0L

    @Synchronized
    fun add(stats: List<OutboundTrafficStat>) {
        stats.forEach {
            // Traffic through the block outbound is not counted.
            when {
                // Checked first, so block traffic is skipped in both directions; unknown
                // directions are ignored too.
                it.tag == "block" -> Unit
                it.direction == "downlink" -> down += it.value
                it.direction == "uplink" -> up += it.value
            }
        }
    }

    @Synchronized
    internal fun totals() = down to up

    fun start(service: Service) {
        // Only one sampling loop runs at a time; a second start while active keeps the running
        // totals.
        if (job?.isActive == true) return
        // Totals restart from zero for each new run, so the rates never compare against a previous
        // run's counts.
        synchronized(this) { up = 0L; down = 0L }
        val power = service.getSystemService(PowerManager::class.java)
        job = CoroutineScope(Dispatchers.IO).launch {
            var (lastDown, lastUp) = totals()
            var lastAt = System.currentTimeMillis()
            while (isActive) {
                delay(SAMPLE_MS)
                // Skip sampling while the screen is off; the next sample then spans the whole gap.
                if (power != null && !power.isInteractive) continue
                CoreServiceManager.queryAllOutboundTrafficStats()
                val (nowDown, nowUp) = totals()
                val nowAt = System.currentTimeMillis()
                // The gap is floored at 0.5 s so a very short interval cannot inflate the rate;
                // 3000 bytes over 2.0 s gives 1500 per second.
                val seconds = ((nowAt - lastAt) / 1000.0).coerceAtLeast(0.5)
                // A total that went down since the last sample would give a negative rate, so it
                // is shown as 0.
                val downRate = ((nowDown - lastDown) / seconds).toLong().coerceAtLeast(0L)
                val upRate = ((nowUp - lastUp) / seconds).toLong().coerceAtLeast(0L)
                MessageHelper.sendMsg2UI(service, MSG_TRAFFIC,
                    // totals and both rates in one message
                    "$upRate,$downRate,$nowUp,$nowDown")
                (service as? TunnelVpnService)?.showSpeed(downRate, upRate)
                lastDown = nowDown; lastUp = nowUp; lastAt = nowAt
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private const val SAMPLE_MS = 1_000L
}
