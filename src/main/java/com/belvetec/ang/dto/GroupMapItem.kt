package com.belvetec.ang.dto

/** One tab of the main screen: a group id (a subscription id) and its title. */
data class GroupMapItem(val id: String, val remarks: String)
