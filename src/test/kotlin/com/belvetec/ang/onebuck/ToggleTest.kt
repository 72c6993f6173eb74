/*
 * Seeds a stored subscription, its id in onebuck_sub_id and one server in it, then calls toggle()
 * on a freshly set-up OneBuckActivity. One test shows that an expired subscription opens a renewal
 * link instead of connecting. The other shows that an unanswered connect stays CONNECTING for 24
 * seconds and is FAILED 26 seconds after consent.
 */
package com.belvetec.ang.onebuck

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.util.concurrent.TimeUnit.SECONDS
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
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ToggleTest {
    @Before
    fun subscription() {
        // The subscription, the current-subscription setting and a server tied to it with
        // subscriptionId "s" together make the screen see one usable subscription.
        MmkvManager.encodeSubscription("s", SubscriptionItem(remarks = "One Buck VPN", url = "https://sub.provider.example/sub/a"))
        MmkvManager.encodeSettings("onebuck_sub_id", "s")
        MmkvManager.encodeServerConfig("g", ProfileItem(subscriptionId = "s", server = "127.0.0.1", serverPort = "1", password = "id"))
    }

    private fun activity() = Robolectric.buildActivity(OneBuckActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()

    @Test
    fun anExpiredSubscriptionOpensTheRenewalLinkInsteadOfConnecting() {
        // An expiry 60 seconds in the past makes the subscription expired.
        MmkvManager.encodeSettings("onebuck_expire", System.currentTimeMillis() - 60_000)
        val activity = activity()
        activity.toggle()
        // botUrl is asked for "en", the default test language.
        assertEquals(OneBuckManager.botUrl("en"), shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(VpnState.OFF, ViewModelProvider(activity)[OneBuckViewModel::class.java].state.value.vpn)
    }

    @Test
    fun withNoAnswerTheConnectWaitEndsInFailedAfter25Seconds() {
        ShadowChoreographer.setPaused(true) // frames wait for the clock, so the connecting animation does not run it on
        val activity = activity()
        val vm = ViewModelProvider(activity)[OneBuckViewModel::class.java]
        activity.toggle()
        // Answers the VPN consent request with RESULT_OK, which starts the connect wait.
        shadowOf(activity).run { receiveResult(nextStartedActivity, Activity.RESULT_OK, Intent()) } // VPN consent
        // Running the looper for 24 simulated seconds shows the wait has not yet ended.
        shadowOf(Looper.getMainLooper()).idleFor(24, SECONDS)
        assertEquals(VpnState.CONNECTING, vm.state.value.vpn)
        // Two more seconds, 26 in all, end it in FAILED, so the limit falls between 24 and 26
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(2, SECONDS)
        assertEquals(VpnState.FAILED, vm.state.value.vpn)
    }
}
