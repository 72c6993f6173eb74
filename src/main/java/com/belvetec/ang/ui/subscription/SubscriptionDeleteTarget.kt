/*
 * Holds the guid and display name of a subscription awaiting removal.
 */
package com.belvetec.ang.ui.subscription

internal data class SubscriptionDeleteTarget(
    val guid: String,
    val name: String
)
