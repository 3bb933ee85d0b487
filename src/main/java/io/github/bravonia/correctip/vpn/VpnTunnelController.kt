package io.github.bravonia.correctip.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService

import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.model.ConfigException
import io.github.bravonia.correctip.model.LogRecord
import io.github.bravonia.correctip.model.Tunnel
import io.github.bravonia.correctip.model.TunnelController
import io.github.bravonia.correctip.model.TunnelFiles
import io.github.bravonia.correctip.model.TunnelState
import io.github.bravonia.correctip.model.TunnelStats
import io.github.bravonia.correctip.model.TunnelStatus
import io.github.bravonia.correctip.model.mobileJson
import io.github.bravonia.correctip.model.nativeRulesSupported

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * [TunnelController] backed by the Android VPN service.
 *
 * Tunnel state is read from [Running]; file and engine work runs on the IO
 * dispatcher.
 */
class VpnTunnelController(
    private val context: Context,
    private val files: TunnelFiles,
) : TunnelController {
    /**
     * The listener lives on Running, so every controller instance shares it.
     */
    override var onStateChange: ((String, TunnelState) -> Unit)?
        get() = Running.listener
        set(value) {
            Running.listener = value
        }

    /** Asks the user for the system VPN permission; returns whether it was given. */
    var askPermission: (suspend (Intent) -> Boolean)? = null

    /** Run before a connection starts. */
    var beforeConnect: (suspend () -> Unit)? = null

    private fun stateOf(name: String): TunnelState {
        Running.current?.let { if (it.name == name) return it.state }
        // A tunnel that has stopped keeps its final state here, so the list still shows how it
        // ended. Any other name reads as disconnected.
        Running.ended?.let { if (it.first == name) return it.second }
        return TunnelState.DISCONNECTED
    }

    override suspend fun load(): List<Pair<Tunnel, TunnelState>> =
        withContext(Dispatchers.IO) { files.list().map { it to stateOf(it.name) } }

    override suspend fun save(tunnel: Tunnel, password: String?, replacing: String?) {
        if (replacing != null && replacing != tunnel.name) {
            // A rename: stop the tunnel under its old name first
            disconnect(replacing)
            // The last-tunnel setting follows the rename so it still names a saved tunnel.
            if (TunnelService.lastTunnel(context) == replacing) {
                TunnelService.setLastTunnel(context, tunnel.name)
            }
        }
        withContext(Dispatchers.IO) { files.save(tunnel, password, replacing) }
    }

    override suspend fun delete(name: String) {
        disconnect(name)
        // Cleared so it never names a deleted tunnel.
        if (TunnelService.lastTunnel(context) == name) {
            TunnelService.setLastTunnel(context, null)
        }
        withContext(Dispatchers.IO) { files.delete(name) }
    }

    override suspend fun password(name: String): String? =
        withContext(Dispatchers.IO) { files.password(name) }

    override suspend fun setRules(name: String, text: String, enabled: Boolean, native: Boolean) {
        withContext(Dispatchers.IO) {
            // Apply the edit to the running engine first; a rejected edit is
            // reported and not saved
            go(name)?.let {
                try {
                    // Native rules reach the engine only where supported, but the user's flag is
                    // saved unmasked below.
                    it.setRules(text, enabled, native && nativeRulesSupported)
                } catch (e: Exception) {
                    // Any engine failure becomes a ConfigException, using toString() when it has
                    // no message. The throw skips the save.
                    throw ConfigException(e.message ?: e.toString())
                }
            }
            // A save while disconnected only persists
            files.setRules(name, text, enabled, native)
        }
    }

    override suspend fun connect(name: String) {
        beforeConnect?.invoke()
        // prepare() returns null once permission is held. An unset askPermission counts as a
        // refusal.
        VpnService.prepare(context)?.let { intent ->
            if (askPermission?.invoke(intent) != true) {
                error(context.getString(R.string.the_vpn_permission_was_not_given))
            }
        }
        // Marked connecting before the service starts, so load() reports it at once. No engine
        // exists yet, so status, stats and logs return nothing until one is set.
        Running.set(name, null, TunnelState.CONNECTING)
        context.startForegroundService(
            Intent(context, TunnelService::class.java)
                .setAction(TunnelService.ACTION_CONNECT)
                .putExtra(TunnelService.EXTRA_NAME, name)
        )
    }

    override suspend fun disconnect(name: String) {
        when {
            Running.current?.name == name -> {
                context.startService(
                    Intent(context, TunnelService::class.java)
                        .setAction(TunnelService.ACTION_DISCONNECT)
                )
                // Returns once the service has let it go, so a connect that follows does not
                // take over the slot of a tunnel that is still running.
                while (Running.current?.name == name) delay(100)
            }

            // Re-marks an already ended tunnel as stopped with an empty message. status() returns
            // null for an ended tunnel with no message.
            Running.ended?.first == name -> Running.stopped(name, "")
            // else: not running, nothing to tear down
        }
    }

    private fun go(name: String) =
        Running.current?.let { if (it.name == name) it.go else null }

    override suspend fun status(name: String): TunnelStatus? {
        val go = go(name)
        if (go != null) {
            return mobileJson.decodeFromString<TunnelStatus?>(go.statusJSON())
        }
        return Running.ended?.let {
            if (it.first == name && it.third.isNotEmpty()) {
                // The last state, plus the stop message
                TunnelStatus(it.second, lastError = it.third)
            } else null
        }
    }

    override suspend fun stats(name: String): TunnelStats? =
        go(name)?.let { mobileJson.decodeFromString<TunnelStats?>(it.statsJSON()) }

    override suspend fun logs(name: String, since: Long): List<LogRecord> =
        go(name)?.let {
            mobileJson.decodeFromString<List<LogRecord>?>(it.logsJSON(since))
        } ?: emptyList()
}
