/*
 * Checks that renaming or deleting a tunnel from its status page carries over or clears everything
 * tied to its name: the password kept by the controller, the rule list and its enabled flag, and
 * TunnelService's last-tunnel record. State is seeded directly through app.store and TunnelService
 * before launch. The UI then does the rename or delete, and the assertions read the stores again
 * after the scenario has closed.
 */
package io.github.bravonia.correctip

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.bravonia.correctip.Phone.app
import io.github.bravonia.correctip.Phone.waitForTag
import io.github.bravonia.correctip.Phone.waitForText
import io.github.bravonia.correctip.model.Rule
import io.github.bravonia.correctip.model.RuleAction
import io.github.bravonia.correctip.model.RuleList
import io.github.bravonia.correctip.vpn.TunnelService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EditTest {
    /**
     * org.junit.Rule is imported as JUnitRule because the model's Rule class has the same name.
     */
    @get:JUnitRule val compose = createEmptyComposeRule()

    @Test
    fun aRenameCarriesThePasswordTheRulesAndTheLastTunnel() {
        Phone.save("home", password = "secret")
        runBlocking {
            app.store.setRules("home", RuleList(listOf(Rule("10.0.0.0/8", RuleAction.DIRECT))))
            app.store.setRulesEnabled("home", true)
        }
        // Marking home as the last tunnel lets the rename test check that this record follows the
        // new name.
        TunnelService.setLastTunnel(app, "home")
        Phone.launch().use {
            compose.onNodeWithTag("tunnel-home").performClick()
            compose.onNodeWithTag("status-edit").performClick()
            compose.onNodeWithTag("edit-name").performTextReplacement("work")
            compose.onNodeWithTag("edit-save").performClick()
            // Waiting for the tunnel-work row makes sure the save has finished before the scenario
            // closes and the stores are read.
            compose.waitForTag("tunnel-work")
        }
        assertEquals(listOf("work"), app.store.tunnels.value.map { it.name })
        assertEquals("secret", runBlocking { app.controller.password("work") })
        val work = app.store.tunnel("work")!!
        assertTrue(work.rulesEnabled)
        assertEquals(listOf(Rule("10.0.0.0/8", RuleAction.DIRECT)), app.store.rules("work").rules)
        assertEquals("work", TunnelService.lastTunnel(app))
    }

    @Test
    fun aTunnelIsDeletedAfterTheConfirmDialog() {
        Phone.save("home")
        TunnelService.setLastTunnel(app, "home")
        Phone.launch().use {
            compose.onNodeWithTag("tunnel-home").performClick()
            compose.onNodeWithTag("status-delete").performClick()
            compose.onNodeWithTag("status-delete-confirm").performClick()
            compose.waitForText("No tunnels yet")
        }
        // A delete must leave the tunnels directory with no files and clear the last-tunnel
        // record.
        assertTrue(TunnelService.tunnelsDir(app).listFiles()!!.isEmpty())
        assertNull(TunnelService.lastTunnel(app))
    }
}
