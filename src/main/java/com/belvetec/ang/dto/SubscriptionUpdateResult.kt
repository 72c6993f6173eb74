package com.belvetec.ang.dto

/** Outcome of one subscription download: the number of servers it stored. */
data class SubscriptionUpdateResult(val configCount: Int = 0)
