/*
 * Runs whole connections under Robolectric, from the UI switch through the permission and VPN
 * consent answered via shadows, to the TunnelService start that Phone.system delivers, with the
 * running core reached through Running.current. Packets go in and come out through HostVpn. A
 * network change is made by calling the one callback registered on the ConnectivityManager shadow.
 * The UI, the foreground notification and app.store are then checked against what the core
 * reports. A core and a service outlive the test that started them, so the @After hook calls
 * Phone.reset, and the test that launches no activity polls with its own waitFor.
 */
package io.github.bravonia.correctip

import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.bravonia.correctip.Phone.app
import io.github.bravonia.correctip.Phone.connect
import io.github.bravonia.correctip.Phone.switch
import io.github.bravonia.correctip.Phone.waitForTag
import io.github.bravonia.correctip.Phone.waitForText
import io.github.bravonia.correctip.host.HostVpn
import io.github.bravonia.correctip.mobile.Mobile
import io.github.bravonia.correctip.model.TunnelState
import io.github.bravonia.correctip.vpn.Running
import io.github.bravonia.correctip.vpn.TunnelService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
class ConnectTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Stops any core and destroys any service a test started, so Running and Phone.service begin
     * empty in the next test.
     */
    @After fun stop() = Phone.reset()

    /** An IPv4 packet of [size] bytes from [source]. */
    private fun packet(source: String, size: Int = 60) = ByteArray(size).also {
        // 0x45 is IPv4 with a five-word header, the shortest IPv4 header.
        it[0] = 0x45
        // Bytes 2 and 3 hold the total length big-endian; for the default size of 60 they are 0
        // and 60.
        it[2] = (size shr 8).toByte(); it[3] = size.toByte()
        // Each dotted part of source goes into bytes 12 to 15; every other byte stays zero.
        source.split('.').forEachIndexed { i, b -> it[12 + i] = b.toInt().toByte() }
    }

    /**
     * Cuts the first entry of the addresses array out of the core's status JSON and drops its
     * /prefix, which gives the tunnel's own address; the !! calls throw if no core is running.
     */
    private fun address() = Running.current!!.go!!.statusJSON().substringAfter("\"addresses\":[\"").substringBefore('/')

    @Test
    fun connectsCountsAndDisconnects() {
        Phone.save("home")
        Phone.launch().use { scenario ->
            compose.connect(scenario, "home")
            compose.waitForText("Connected · vpn.example.com")
            // Two 60-byte packets go into the interface, one from the tunnel's address and one
            // from another source; the test then expects 60 B each way and exactly one packet
            // written back, whose destination bytes 16 to 19 equal the tunnel address.
            HostVpn.send(packet(address()))
            HostVpn.send(packet("192.0.2.9"))
            compose.waitForText("Received 60 B, sent 60 B")
            assertEquals(address(), HostVpn.received().single().sliceArray(16..19).joinToString(".") { (it.toInt() and 255).toString() })

            // The foreground notification must name the tunnel and say Connected, and it must
            // carry a single Disconnect action whose PendingIntent holds ACTION_DISCONNECT.
            val note = shadowOf(Phone.service!!.get()).lastForegroundNotification
            assertEquals("home", note.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Connected", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals("Disconnect", note.actions.single().title)
            assertEquals(TunnelService.ACTION_DISCONNECT, shadowOf(note.actions.single().actionIntent).savedIntent.action)

            compose.onNodeWithTag("switch-home").performClick()
            // Phone.system is called inside the wait because the switch's service intent reaches
            // TunnelService only when that call hands it over.
            compose.waitUntil(10_000) { Phone.system(); app.store.state("home") == TunnelState.DISCONNECTED }
            compose.waitForText("Disconnected")
        }
    }

    @Test
    fun switchingToAnotherTunnelAsksThenMovesOver() {
        Phone.save("home")
        Phone.save("office")
        Phone.launch().use { scenario ->
            compose.connect(scenario, "home")
            compose.onNodeWithTag("switch-office").performClick()
            // A tap on a second tunnel's switch while one is connected opens a confirm dialog; its
            // button is found by the text Connect together with a click action.
            compose.onNodeWithText("Connecting office disconnects home.").assertExists()
            compose.onNode(hasText("Connect") and hasClickAction()).performClick()
            // The service intent for office is handed over only by this wait's Phone.system call;
            // once office is connected, home must be disconnected.
            compose.waitUntil(10_000) { Phone.system(); app.store.state("office") == TunnelState.CONNECTED }
            assertEquals(TunnelState.DISCONNECTED, app.store.state("home"))
        }
    }

    @Test
    fun refusedShowsTheReasonInTheRow() {
        // With an empty password the row is expected to show both the refused state and the reason
        // the server gave.
        Phone.save("nopw", password = "")
        Phone.launch().use { scenario ->
            compose.switch(scenario, "nopw")
            compose.waitForText("Refused by the server")
            compose.waitForText("no password")
        }
    }

    @Test
    fun aStopOnAnErrorShowsTheReason() {
        // Added straight to the store with a host under .invalid, a name that never resolves, so
        // the connect stops on a lookup error.
        runBlocking { app.store.add("gone", "[Server]\nURL = https://gone.invalid/x\nClient = phone\n", "secret") }
        Phone.launch().use { scenario ->
            compose.switch(scenario, "gone")
            compose.waitForText("Stopped on an error")
            compose.waitForText("no such host")
        }
    }

    @Test
    fun aFailedRebuildStopsOnItsError() {
        Phone.save("hanoi")
        Phone.launch().use { scenario ->
            compose.connect(scenario, "hanoi")
            // Consent is withdrawn, then the network changes: the core cannot rebuild the interface.
            ShadowVpnService.setPrepareResult(Intent())
            val cm = Phone.service!!.get().getSystemService(ConnectivityManager::class.java)
            // single() requires the service to have registered exactly one network callback;
            // calling its onAvailable with a new network is how the test makes the network change.
            shadowOf(cm).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(77))
            compose.waitForText("Stopped on an error")
            compose.waitForText("The VPN permission was not given")
        }
    }

    @Test
    fun refusedConsentShowsTheError() {
        Phone.save("home")
        Phone.launch().use { scenario ->
            compose.switch(scenario, "home", vpn = false)
            compose.waitForText("The VPN permission was not given")
            assertNull(Phone.service)
            assertEquals(TunnelState.DISCONNECTED, app.store.state("home"))
        }
    }

    @Test
    fun aSystemStartReconnectsTheLastTunnelAnotherTakesOverAndRevokeStopsIt() {
        Phone.save("home")
        // A null prepare result means consent is already held, so a service started with an empty
        // Intent, as a system start would be, can bring back the tunnel saved as the last one.
        ShadowVpnService.setPrepareResult(null)
        TunnelService.setLastTunnel(app, "home")
        Phone.service = Robolectric.buildService(TunnelService::class.java, Intent()).create().startCommand(0, 1)
        waitFor { Running.current?.state == TunnelState.CONNECTED }
        // A connect for another tunnel while one runs: it takes over in the same service.
        Phone.save("office")
        // A second startCommand with ACTION_CONNECT for office goes to the same controller; the
        // service must move over without stopping itself, which isStoppedBySelf checks.
        Phone.service!!.withIntent(Intent().setAction(TunnelService.ACTION_CONNECT).putExtra(TunnelService.EXTRA_NAME, "office")).startCommand(0, 2)
        waitFor { Running.current?.name == "office" && Running.current?.state == TunnelState.CONNECTED }
        assertEquals(TunnelState.DISCONNECTED, app.store.state("home"))
        assertFalse(shadowOf(Phone.service!!.get()).isStoppedBySelf)
        // onRevoke is what the system calls when VPN consent is taken away; the tunnel must end as
        // DISCONNECTED and Running.current must clear.
        Phone.service!!.get().onRevoke()
        waitFor { Running.current == null && Running.ended?.second == TunnelState.DISCONNECTED }
    }

    /**
     * Polls every 50 ms for up to 10 s and fails with timed out; the system-start test uses it
     * because it launches no activity.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun theStatusPageShowsWhatTheCoreReports() {
        Phone.save("home")
        Phone.launch().use { scenario ->
            compose.connect(scenario, "home")
            // Three bytes are too short for any IP packet, so the status page is expected to count
            // 1 malformed.
            HostVpn.send(byteArrayOf(1, 2, 3))
            compose.onNodeWithTag("tunnel-home").performClick()
            for (text in listOf("vpn.example.com:443", address(), "0.0.0.0/0", "DNS offered", "1 malformed", "connected to vpn.example.com")) {
                compose.waitUntil(10_000) {
                    // performScrollToNode throws while no matching item exists, so runCatching
                    // turns each attempt into a condition the wait can retry until the core's
                    // status fills the list.
                    runCatching { compose.onNodeWithTag("status-list").performScrollToNode(hasText(text, substring = true)) }.isSuccess
                }
            }

            // The network changes: the core reconnects.
            val cm = Phone.service!!.get().getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(77))
            // The network change must pass through RECONNECTING, while a Next try line shows on
            // the status page, and then return to CONNECTED.
            compose.waitUntil(10_000) { app.store.state("home") == TunnelState.RECONNECTING }
            compose.onNodeWithTag("status-list").performScrollToNode(hasText("Next try"))
            compose.waitUntil(10_000) { app.store.state("home") == TunnelState.CONNECTED }

            compose.onNodeWithTag("status-list").performScrollToNode(hasText("Share the log"))
            compose.onNodeWithText("Share the log").performClick()
            // The started activity carries the share intent in EXTRA_INTENT, as a chooser does,
            // and the log text is in that inner intent.
            val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("reconnected"))
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun theDetailBesideTheListFollowsTheSelectedTunnel() {
        Phone.save("home")
        Phone.save("office")
        Phone.launch().use { scenario ->
            compose.connect(scenario, "home")
            compose.onNodeWithTag("tunnel-home").performClick()
            compose.waitUntil(10_000) { logShown("connected to vpn.example.com") }
            // office has no core, so it has no log: none of home's stays.
            compose.onNodeWithTag("tunnel-office").performClick()
            // The detail must have recomposed for office before the check that home's log line is
            // gone means anything.
            compose.waitForIdle()
            assertFalse(logShown("connected to vpn.example.com"))
        }
    }

    /**
     * True only if the status list exists and can scroll to an item containing the text.
     */
    private fun logShown(text: String) =
        runCatching { compose.onNodeWithTag("status-list").performScrollToNode(hasText(text, substring = true)) }.isSuccess

    @Test
    fun settingsShowTheVersionsAndShareTheLatestLog() {
        Phone.save("home")
        Phone.launch().use { scenario ->
            compose.connect(scenario, "home")
            compose.onNodeWithTag("settings").performClick()
            compose.onNodeWithText("Version 0.1.15").assertExists()
            // The first Version line is checked against a fixed string and the second against the
            // core's Mobile.version(); the share action below is found by its displayed text, and
            // the shared log must hold the connect line.
            compose.onNodeWithText("Version ${Mobile.version()}").assertExists()
            compose.waitForText("分享最新日志")
            compose.onNodeWithText("分享最新日志").performClick()
            val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("connected to vpn.example.com"))
        }
    }
}
