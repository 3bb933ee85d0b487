/*
 * Tests a tunnel's routing rules from its status page. It covers turning rules on, adding, editing
 * and deleting rules in a dialog, loading lists from a URL and from a file, and native mode, and
 * it checks each change against app.store, the running core's log and HostVpn's route lists. Most
 * tests connect first, so rule changes must reach the live core, and @After calls Phone.reset. The
 * helpers scroll the status list to an item before tapping it and wait for the rule dialog to
 * close before the next tap.
 */
package io.github.bravonia.correctip

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import io.github.bravonia.correctip.Phone.app
import io.github.bravonia.correctip.Phone.connect
import io.github.bravonia.correctip.Phone.switch
import io.github.bravonia.correctip.Phone.waitForTag
import io.github.bravonia.correctip.Phone.waitForText
import io.github.bravonia.correctip.host.HostVpn
import io.github.bravonia.correctip.model.Rule
import io.github.bravonia.correctip.model.RuleAction
import io.github.bravonia.correctip.model.RuleList
import io.github.bravonia.correctip.model.TunnelState
import io.github.bravonia.correctip.vpn.Running
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RulesTest {
    @get:JUnitRule val compose = createEmptyComposeRule()

    @After fun stop() = Phone.reset()

    private fun openRules(name: String) {
        compose.onNodeWithTag("tunnel-$name").performClick()
        statusItem("status-rules").performClick()
    }

    /**
     * The status list is scrolled to the item before the interaction is returned, so items below
     * the visible part can still be tapped.
     */
    private fun statusItem(tag: String) = compose.onNodeWithTag(tag).also {
        compose.onNodeWithTag("status-list").performScrollToNode(hasTestTag(tag))
    }

    /** The rule dialog closes only after the store has taken its change, so a next tap waits for it. */
    private fun dialogClosed() =
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("rule-prefix").fetchSemanticsNodes().isEmpty() }

    /**
     * Waits for any earlier dialog to close so rules-add is not tapped while one is still open.
     */
    private fun addRule(prefix: String) {
        dialogClosed()
        compose.onNodeWithTag("rules-add").performClick()
        compose.onNodeWithTag("rule-prefix").performTextInput(prefix)
        compose.onNodeWithTag("rule-save").performClick()
    }

    @Test
    fun rulesAreEditedAppliedToTheRunningTunnelAndKept() {
        Phone.save("home")
        Phone.launch().use { scenario ->
            compose.connect(scenario, "home")
            compose.onNodeWithTag("tunnel-home").performClick()
            statusItem("status-rules-enable").performClick()
            compose.waitUntil(5_000) { app.store.tunnel("home")!!.rulesEnabled }
            statusItem("status-rules").performClick()
            compose.onNodeWithTag("rules-empty").assertExists()

            // An octet of 300 is not a valid IPv4 prefix; the error text sits in a child node,
            // hence useUnmergedTree, and the dialog stays open for the corrected prefix.
            addRule("10.0.0.300/8")
            compose.onNodeWithTag("rule-error", useUnmergedTree = true).assertTextContains("not a prefix", substring = true)
            compose.onNodeWithTag("rule-prefix").performTextReplacement("10.0.0.0/8")
            compose.onNodeWithTag("rule-save").performClick()
            compose.waitForTag("rule-10.0.0.0/8")
            // The running core's log must report the new rule list, which shows the save reached
            // the live tunnel.
            assertTrue(Running.current!!.go!!.logsJSON(0).contains("rules applied: 1 rules"))

            // Edit it, then add and delete another from its dialog.
            dialogClosed()
            compose.onNodeWithTag("rule-10.0.0.0/8").performClick()
            compose.onNodeWithTag("rule-prefix").performTextReplacement("10.1.0.0/16")
            compose.onNodeWithTag("action-proxy").performClick()
            compose.onNodeWithTag("rule-save").performClick()
            compose.waitForTag("rule-10.1.0.0/16")
            addRule("192.0.2.1")
            compose.waitForTag("rule-192.0.2.1/32")
            dialogClosed()
            compose.onNodeWithTag("rule-192.0.2.1/32").performClick()
            compose.onNodeWithTag("rule-delete").performClick()
            compose.waitUntil(5_000) { app.store.rules("home").rules.size == 1 }

            // Native mode hands the direct prefixes to the system as excluded routes.
            addRule("198.51.100.0/24")
            compose.waitForTag("rule-198.51.100.0/24")
            compose.onNodeWithTag("rules-native").performClick()
            compose.waitUntil(5_000) { HostVpn.excluded == listOf("198.51.100.0/24") }
            compose.onNodeWithTag("rules-done").performClick()
        }
        // A second launch reads everything back from the store, so the edited rule and native mode
        // must have been kept.
        Phone.launch().use {
            openRules("home")
            compose.onNodeWithTag("rule-10.1.0.0/16").assertExists()
            compose.onNodeWithTag("rules-native").assertIsOn()
        }
        assertEquals(
            listOf(Rule("10.1.0.0/16", RuleAction.PROXY), Rule("198.51.100.0/24", RuleAction.DIRECT)),
            app.store.rules("home").rules,
        )
    }

    @Test
    fun storedNativeRulesGiveTheRoutesAtConnect() {
        Phone.save("lima")
        runBlocking {
            app.store.setRules("lima", RuleList(listOf(Rule("172.20.0.0/14", RuleAction.DIRECT), Rule("10.20.0.0/16", RuleAction.PROXY)), RuleAction.DIRECT))
            app.store.setRulesEnabled("lima", true)
            app.store.setRulesNative("lima", true)
        }
        Phone.launch().use { scenario ->
            compose.connect(scenario, "lima")
            assertEquals(listOf("10.20.0.0/16"), HostVpn.routes)
            compose.onNodeWithTag("tunnel-lima").performClick()
            compose.onNodeWithTag("status-list").performScrollToNode(hasText("10.20.0.0/16"))
        }
    }

    @Test
    fun listsLoadFromAUrlAndFromAFile() {
        Phone.save("home")
        // Port 0 lets the system pick a free port, which is read back from server.address; the
        // handler serves two prefixes, so the load reports 2 prefixes added.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/list") { exchange ->
            val body = "192.168.0.0/16\n172.16.0.0/12\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            Phone.launch().use { scenario ->
                openRules("home")
                compose.onNodeWithTag("rules-load").performClick()
                compose.onNodeWithTag("load-url").performTextInput("http://127.0.0.1:${server.address.port}/list")
                compose.onNodeWithTag("load-url-go").performClick()
                compose.waitForText("2 prefixes added")
                compose.onNodeWithTag("rules-message").assertExists()
                compose.onNodeWithText("OK").performClick()

                val file = File(app.cacheDir, "list.txt").apply { writeText("192.168.0.0/16\n203.0.113.0/24\n") }
                compose.onNodeWithTag("rules-load").performClick()
                compose.onNodeWithTag("action-proxy").performClick()
                compose.onNodeWithTag("load-file").performClick()
                val shadow = shadowOf(Phone.activity(scenario))
                val pick = shadow.nextStartedActivityForResult
                shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                compose.waitForText("1 prefixes added")
            }
        } finally {
            // Runs even if the test fails, so the server's port is freed.
            server.stop(0)
        }
        assertEquals(Rule("203.0.113.0/24", RuleAction.PROXY), app.store.rules("home").rules.last())
    }

    @Test
    fun theEnginesRefusalIsShownAndNotSaved() {
        // ServerRoutes = off is the config setting under which the engine is expected to refuse
        // rules.
        Phone.save("home", extra = "ServerRoutes = off\n")
        Phone.launch().use { scenario ->
            compose.connect(scenario, "home")
            compose.onNodeWithTag("tunnel-home").performClick()
            statusItem("status-rules-enable").performClick()
            compose.waitForText("rules need the server's routes")
            // The refusal must not be saved, so rulesEnabled stays false after the message.
            assertFalse(app.store.tunnel("home")!!.rulesEnabled)
            compose.onNodeWithText("OK").performClick()

            // Native mode needs no server routes; leaving it is refused on the rules screen.
            statusItem("status-rules").performClick()
            compose.onNodeWithTag("rules-native").performClick()
            compose.waitUntil(5_000) { app.store.tunnel("home")!!.rulesNative }
            compose.onNodeWithTag("rules-done").performClick()
            // With native on, turning rules on no longer needs the server's routes and is
            // accepted.
            statusItem("status-rules-enable").performClick()
            compose.waitUntil(5_000) { app.store.tunnel("home")!!.rulesEnabled }
            statusItem("status-rules").performClick()
            // Turning native off again would need the server's routes, so the change is refused
            // and the switch stays on.
            compose.onNodeWithTag("rules-native").performClick()
            compose.waitForText("rules need the server's routes")
            compose.onNodeWithTag("rules-native").assertIsOn()
        }
    }
}
