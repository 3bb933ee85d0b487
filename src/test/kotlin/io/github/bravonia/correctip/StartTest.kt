/*
 * Robolectric tests that launch MainActivity and query its Compose screen: a fresh start shows the
 * empty-list text, and a tunnel saved beforehand, once clicked on an 800 by 600 dp screen, stays
 * listed while the two-pane layout and its status list are shown.
 */
package io.github.bravonia.correctip

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.bravonia.correctip.model.Tunnel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * Empty, since ActivityScenario starts the activity in each test; the rule only searches the
     * Compose content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<CorrectIP>()

    @Test
    fun freshStartShowsNoTunnels() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("No tunnels yet").assertIsDisplayed()
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun savedTunnelsAreListedBesideTheDetail() {
        // Saved as the app's controller saves it, so only MainActivity's load lists it.
        runBlocking { app.controller.save(Tunnel("home", HOME), "secret", null) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The click comes first, so the two panes, the tunnel's row and the status list are
            // all checked with the tunnel selected.
            compose.onNodeWithTag("tunnel-home").performClick()
            compose.onNodeWithTag("two-panes").assertIsDisplayed()
            compose.onNodeWithTag("tunnel-home").assertIsDisplayed()
            compose.onNodeWithTag("status-list").assertIsDisplayed()
        }
    }

    companion object {
        const val HOME = "[Server]\nURL = https://vpn.example.com/home\nClient = phone\n"
    }
}
