package com.belvetec.ang.onebuck

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToggleTest {
    @Before
    fun subscription() {
        MmkvManager.encodeSubscription("s", SubscriptionItem(remarks = "One Buck VPN", url = "https://sub.provider.example/sub/a"))
        MmkvManager.encodeSettings("onebuck_sub_id", "s")
        MmkvManager.encodeServerConfig("g", ProfileItem(subscriptionId = "s", server = "127.0.0.1", serverPort = "1", password = "id"))
    }

    private fun activity() = Robolectric.buildActivity(OneBuckActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()

    @Test
    fun anExpiredSubscriptionOpensTheRenewalLinkInsteadOfConnecting() {
        MmkvManager.encodeSettings("onebuck_expire", System.currentTimeMillis() - 60_000)
        val activity = activity()
        activity.toggle()
        assertEquals(OneBuckManager.botUrl("en"), shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(VpnState.OFF, ViewModelProvider(activity)[OneBuckViewModel::class.java].state.value.vpn)
    }
}
