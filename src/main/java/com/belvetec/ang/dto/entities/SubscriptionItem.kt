package com.belvetec.ang.dto.entities

/** A stored subscription. [updateInterval] is in minutes; [requestHeaders] is a JSON object of extra headers. */
data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var autoUpdate: Boolean = false,
    var updateInterval: Long = 1440L,
    var userAgent: String? = null,
    var requestHeaders: String? = null,
    var lastUpdated: Long = 0L,
)
