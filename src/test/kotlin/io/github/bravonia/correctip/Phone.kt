/*
 * Every UI test reaches the app through these helpers. Configs and saved tunnels are built here,
 * and the Compose extensions tap a switch, answer the notification and VPN prompts through the
 * activity's shadow, and then hand the app's service intents to TunnelService. The object keeps
 * the current ServiceController and a start counter across calls. So after a switch, Phone.service
 * stays set for later checks, and reset must run after any test that connects.
 */
package io.github.bravonia.correctip

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.bravonia.correctip.model.TunnelState
import io.github.bravonia.correctip.vpn.Running
import io.github.bravonia.correctip.vpn.TunnelService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** The system's part around the app under Robolectric: services, consent, and waiting. */
object Phone {
    /**
     * A getter, so each access reads the current test's application.
     */
    val app: CorrectIP get() = ApplicationProvider.getApplicationContext()
    /**
     * The TunnelService controller shared by system and the tests; it is null until a start intent
     * is delivered, and reset clears it.
     */
    var service: ServiceController<TunnelService>? = null
    /**
     * Grows across calls so each startCommand gets a new start id.
     */
    private var startId = 0

    fun config(path: String, password: String? = null, extra: String = "") =
        "[Server]\nURL = https://vpn.example.com/$path\nClient = phone\n" +
            (password?.let { "Password = $it\n" } ?: "") + extra

    /**
     * The config text carries no Password line; the password goes to store.add as a separate
     * argument.
     */
    fun save(name: String, password: String = "secret", extra: String = "") =
        runBlocking { app.store.add(name, config(name, extra = extra), password) }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

    /**
     * Pulls the live activity out of the scenario through onActivity; the !! fails if the block
     * did not run.
     */
    fun activity(scenario: ActivityScenario<MainActivity>): Activity {
        var a: Activity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    /** Hands the service intents the app sent to TunnelService, as the system does. */
    fun system() {
        while (true) {
            // Drains every queued service start: the kept controller is reused only while
            // TunnelService.instance is set, otherwise a new one is built from the intent and
            // stored in service.
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service?.takeIf { TunnelService.instance != null }
                ?: Robolectric.buildService(TunnelService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /**
     * Taps the switch of [name], and the user allows notifications and (if [vpn]) the VPN when the
     * app asks; then the system starts the service.
     */
    fun ComposeTestRule.switch(scenario: ActivityScenario<MainActivity>, name: String, vpn: Boolean = true) {
        onNodeWithTag("switch-$name").performClick()
        waitForIdle()
        val activity = activity(scenario)
        val shadow = shadowOf(activity)
        // The notification grant is answered only if the activity asked and the permission is not
        // held yet, so a second switch in the same test skips it.
        shadow.lastRequestedPermission?.takeIf {
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        }?.let {
            shadow.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            waitForIdle()
        }
        // A started activity for result is taken as the VPN prompt: with vpn true, prepare is set
        // to need no consent and the answer is OK; otherwise the answer is CANCELED.
        shadow.nextStartedActivityForResult?.let {
            if (vpn) ShadowVpnService.setPrepareResult(null)
            shadow.receiveResult(it.intent, if (vpn) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            waitForIdle()
        }
        // The app queues its service intent only after the prompts are answered, so the handover
        // to the service comes last.
        system()
    }

    /** Switches [name] on with the user's consent and waits until it is connected. */
    fun ComposeTestRule.connect(scenario: ActivityScenario<MainActivity>, name: String) {
        switch(scenario, name)
        // switch returns before the core is connected, so this waits up to 10 s for the store to
        // report it.
        waitUntil(10_000) { app.store.state(name) == TunnelState.CONNECTED }
    }

    /** The editor opened with [name] suggested; Save lists the tunnel. */
    fun ComposeTestRule.saveSuggested(name: String) {
        waitForTag("edit-name")
        onNodeWithTag("edit-name").assertTextContains(name)
        onNodeWithTag("edit-save").performClick()
        waitForTag("tunnel-$name")
    }

    /**
     * Matches by substring unless told otherwise, and succeeds once at least one node shows the
     * text.
     */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, millis: Long = 10_000) =
        waitUntil(millis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.waitForTag(tag: String, millis: Long = 10_000) =
        waitUntil(millis) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Stops what a test left running, so the next starts with no tunnel. */
    fun reset() {
        // The core is stopped before its service is destroyed, and Running is cleared after both.
        Running.current?.go?.stop()
        service?.destroy()
        service = null
        Running.clear()
        Running.stopped("", "")
    }
}
