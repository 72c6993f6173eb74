package com.belvetec.ang.ui.server

import com.belvetec.ang.R
import com.belvetec.ang.dto.ProfileItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerSaveChecksTest {
    @Test
    fun vlessNeedsAddressPortInRangeAndId() {
        val ok = ProfileItem(server = "vpn.example", serverPort = "443", password = "id")
        assertNull(vlessError(ok))
        assertEquals(R.string.server_error_address, vlessError(ok.copy(server = " ")))
        listOf("0", "65536", "x").forEach { assertEquals(R.string.server_error_port, vlessError(ok.copy(serverPort = it))) }
        assertEquals(R.string.server_error_id, vlessError(ok.copy(password = "")))
    }

    @Test
    fun customConfigMustBeJsonObject() {
        assertNull(customConfigError("""{"outbounds":[]}"""))
        listOf("", "[1]", "{bad").forEach { assertEquals(R.string.server_error_json, customConfigError(it)) }
    }
}
