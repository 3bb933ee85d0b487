package io.github.bravonia.correctip

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import io.github.bravonia.correctip.model.GoConfig
import io.github.bravonia.correctip.ui.CorrectIPApp
import io.github.bravonia.correctip.ui.NewTunnel
import io.github.bravonia.correctip.ui.readConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    // A tunnel shared in from another app, waiting to be adopted by the UI.
    private val adding = mutableStateOf<NewTunnel?>(null)

    // One outstanding consent request; completed false when the activity dies
    // mid-prompt, so a connect never hangs.
    private var asked: CompletableDeferred<Boolean>? = null
    /**
     * Registering as a property initializer runs at construction, before the activity is started,
     * which is when registerForActivityResult requires it.
     */
    private val askVpn = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { asked?.complete(it.resultCode == RESULT_OK) }

    // Best effort: the result is ignored, so a denial does not block the
    // connect.
    private var notifying: CompletableDeferred<Unit>? = null
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { notifying?.complete(Unit) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as CorrectIP
        val store = app.store
        // Platform hooks into the process-wide tunnel controller: the consent
        // prompt needs this activity to launch it, and beforeConnect asks for the
        // notification permission on API 33+. Old callbacks holding dead
        // activities are replaced on recreation, and only a finishing activity
        // clears them, so one that is going away on a config change never wipes
        // its replacement's hooks.
        app.controller.askPermission = { intent ->
            CompletableDeferred<Boolean>().also {
                // Only the latest request is held here, so the callback completes whichever
                // deferred was stored last.
                asked = it
                askVpn.launch(intent)
            }.await()
        }
        // Below API 33, or once the permission is granted, this returns at once without any
        // prompt.
        app.controller.beforeConnect = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                CompletableDeferred<Unit>().also {
                    notifying = it
                    askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                }.await()
            }
        }
        // Load the tunnels; a failure surfaces as the store's error.
        lifecycleScope.launch {
            // The load runs in lifecycleScope, so it is cancelled along with the activity; the
            // cancellation is passed on, not shown as a failure.
            try { store.load() } catch (e: CancellationException) { throw e } catch (e: Exception) { store.error.value = e.message }
        }
        // Only a fresh launch adopts the launching intent; on recreation the
        // same intent would otherwise be taken again.
        if (savedInstanceState == null) take(intent)
        // adding is Compose state, so a later take() from onNewIntent recomposes with the new
        // tunnel.
        setContent {
            Theme {
                CorrectIPApp(
                    store = store,
                    appVersion = BuildConfig.VERSION_NAME,
                    goVersion = GoConfig.goVersion,
                    adding = adding.value,
                    onAddingTaken = { adding.value = null },
                )
            }
        }
    }

    override fun onDestroy() {
        val app = application as CorrectIP
        // A pending prompt dies with the activity: complete it so its waiter
        // resumes.
        asked?.complete(false)
        // complete() has no effect on a deferred that is already completed, so a result that
        // arrived earlier is kept.
        notifying?.complete(Unit)
        // Only let either hook go once the activity is actually finishing: a
        // config change recreates this activity while the replacement's hooks are
        // already installed.
        if (isFinishing) {
            app.controller.askPermission = null
            app.controller.beforeConnect = null
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This runs on every delivered intent, unlike the fresh-launch check in onCreate.
        take(intent)
    }

    private fun take(intent: Intent) {
        // Any other action, or a VIEW without data, sets this to null and drops a tunnel that has
        // not been adopted yet.
        adding.value = when (intent.action) {
            Intent.ACTION_VIEW ->
                intent.data?.let { readConfig(this, it) }
            Intent.ACTION_SEND -> {
                val stream = IntentCompat.getParcelableExtra(
                    intent, Intent.EXTRA_STREAM, Uri::class.java,
                )
                // A stream that cannot be read falls back to the shared text. Null when there is
                // neither a readable stream nor EXTRA_TEXT.
                stream?.let { readConfig(this, it) }
                     ?: intent.getStringExtra(Intent.EXTRA_TEXT)?.let { NewTunnel(it) }
            }
            else -> null
        }
    }
}

// Dynamic color needs API 31; below that, the default schemes.
@Composable
fun Theme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val context = LocalContext.current
    val scheme = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
