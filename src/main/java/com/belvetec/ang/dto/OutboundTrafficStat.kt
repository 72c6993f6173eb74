package com.belvetec.ang.dto

/** Bytes that went through one outbound in one direction ("uplink" or "downlink") since the last query. */
data class OutboundTrafficStat(val tag: String, val direction: String, val value: Long)
