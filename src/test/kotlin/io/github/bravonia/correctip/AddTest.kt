/*
 * Drives the add flows of the main screen under Robolectric and checks what the tunnel store keeps
 * afterwards. Each test launches MainActivity through Phone, which also supplies the config text,
 * the save-with-suggested-name step and the waits. A config arrives in one of three ways: from the
 * clipboard, from a document picker answered by hand through the activity's shadow, or from a VIEW
 * or SEND intent. The results are read back through app.store and app.controller after the
 * scenario closes, so every flow waits for the tunnel row before it ends.
 */
package io.github.bravonia.correctip

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.bravonia.correctip.Phone.app
import io.github.bravonia.correctip.Phone.saveSuggested
import io.github.bravonia.correctip.Phone.waitForTag
import io.github.bravonia.correctip.Phone.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AddTest {
    /**
     * createEmptyComposeRule starts no activity of its own, so each test launches its own scenario
     * through Phone.launch and the rule only finds and waits on nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun file(name: String, text: String) =
        File(app.cacheDir, name).apply { writeText(text) }

    @Test
    fun aPastedConfigIsSavedWithItsPasswordSealedApart() {
        // The config goes on the clipboard before launch so the paste action has text to read;
        // this Phone.config call adds a Password line.
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("config", Phone.config("home", password = "pw")))
        Phone.launch().use {
            compose.onNodeWithTag("add").performClick()
            compose.onNodeWithTag("add-paste").performClick()
            compose.saveSuggested("home")
        }
        // The stored config must not contain the password text, while the controller still returns
        // it for the same name.
        assertFalse(app.store.tunnel("home")!!.config.contains("pw"))
        assertEquals("pw", runBlocking { app.controller.password("home") })
    }

    @Test
    fun anImportedFileIsSaved() {
        Phone.launch().use { scenario ->
            compose.onNodeWithTag("add").performClick()
            compose.onNodeWithTag("add-import").performClick()
            // The import button starts an activity for result; the shadow keeps that request, so
            // the test can check its action and answer it with a file Uri.
            val shadow = shadowOf(Phone.activity(scenario))
            val pick = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            val result = Intent().setData(Uri.fromFile(file("office.conf", Phone.config("x"))))
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, result)
            // The expected name is office, which comes from the file name office.conf and not from
            // the x in the config's URL path.
            compose.saveSuggested("office")
        }
    }

    @Test
    fun theStoreRefusesABadNameATakenNameAndABadConfig() {
        // home is saved first, and the pasted config's URL path is also home, so the first Save
        // hits the taken-name error.
        Phone.save("home")
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("config", Phone.config("home")))
        Phone.launch().use {
            compose.onNodeWithTag("add").performClick()
            compose.onNodeWithTag("add-paste").performClick()
            compose.onNodeWithTag("edit-save").performClick()
            compose.onNodeWithTag("edit-error").assertTextContains("A tunnel named home exists")
            // The same editor meets each error in turn: a name with a space and a punctuation mark
            // outside the allowed characters, then a config whose [Server] section has no URL
            // line.
            compose.onNodeWithTag("edit-name").performTextReplacement("bad name!")
            compose.onNodeWithTag("edit-save").performClick()
            compose.onNodeWithTag("edit-error").assertTextContains("1 to 15 of a-z, A-Z, 0-9")
            compose.onNodeWithTag("edit-name").performTextReplacement("work")
            compose.onNodeWithTag("edit-config").performTextReplacement("[Server]\nClient = phone\n")
            compose.onNodeWithTag("edit-save").performClick()
            compose.onNodeWithTag("edit-error").assertTextContains("no URL in [Server]")
        }
        // None of the three refused saves may add a tunnel, so only the one saved before launch is
        // listed.
        assertEquals(listOf("home"), app.store.tunnels.value.map { it.name })
    }

    @Test
    fun aConfigFromAnotherAppOpensTheEditor() {
        val conf = file("shared.conf", Phone.config("x"))
        // VIEW and SEND with EXTRA_STREAM pass the file, so the name comes from shared.conf; SEND
        // with EXTRA_TEXT passes the text itself, so the name comes from the URL path texted.
        val intents = listOf(
            Intent(Intent.ACTION_VIEW, Uri.fromFile(conf)) to "shared",
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(conf)) to "shared",
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, Phone.config("texted")) to "texted",
        )
        for ((intent, name) in intents) {
            // setClass makes each intent explicit so ActivityScenario.launch starts MainActivity
            // with it; each intent gets its own scenario, and that scenario is closed before the
            // next one starts.
            Phone.launch(intent.setClass(app, MainActivity::class.java)).use {
                compose.waitForTag("edit-config")
                // Every Phone.config URL uses vpn.example.com as its host, so finding it shows the
                // config text reached the editor.
                compose.onNodeWithTag("edit-config").assertTextContains("vpn.example.com", substring = true)
                compose.onNodeWithTag("edit-name").assertTextContains(name)
            }
        }
    }
}
