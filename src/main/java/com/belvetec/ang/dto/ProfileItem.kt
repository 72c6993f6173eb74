package com.belvetec.ang.dto

/**
 * One stored server. VLESS uses the connection fields; CUSTOM keeps a whole core config in
 * [customConfig]; POLICYGROUP balances over the servers of [policyGroupSubscriptionId] (all when
 * empty) whose remarks contain [policyGroupFilter]; PROXYCHAIN dials through [chainMembers] in order.
 */
data class ProfileItem(
    var configType: EConfigType = EConfigType.VLESS,
    var subscriptionId: String = "",
    var remarks: String = "",
    var server: String = "",
    var serverPort: String = "",
    var password: String = "",
    var flow: String = "",
    var network: String = "tcp",
    var path: String = "",
    var host: String = "",
    var security: String = "none",
    var sni: String = "",
    var fingerprint: String = "",
    var alpn: String = "",
    var publicKey: String = "",
    var shortId: String = "",
    var spiderX: String = "",
    var pinnedCA256: String = "",
    var customConfig: String = "",
    var policyGroupSubscriptionId: String = "",
    var policyGroupFilter: String = "",
    var policyGroupType: String = "leastPing",
    var chainMembers: MutableList<String> = mutableListOf(),
)
