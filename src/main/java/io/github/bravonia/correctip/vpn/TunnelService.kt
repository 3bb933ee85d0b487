package io.github.bravonia.correctip.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import io.github.bravonia.correctip.MainActivity
import io.github.bravonia.correctip.R
import io.github.bravonia.correctip.mobile.Mobile
import io.github.bravonia.correctip.mobile.Platform
import io.github.bravonia.correctip.mobile.Tunnel
import io.github.bravonia.correctip.model.KeystoreSecrets
import io.github.bravonia.correctip.model.TunnelFiles
import io.github.bravonia.correctip.model.TunnelState
import io.github.bravonia.correctip.model.TunnelStatus
import io.github.bravonia.correctip.model.mobileJson
import io.github.bravonia.correctip.model.nativeRulesSupported

import java.io.File
import java.net.InetAddress
import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Owns the VPN interface and runs the Go tunnel core behind it.
 */
class TunnelService : VpnService(), Platform {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    /** The interface of the running tunnel. */
    private var pfd: ParcelFileDescriptor? = null

    /** The name of the tunnel being started, used as the VPN session name. */
    private var session: String = ""

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> stopTunnel()
            // A connect without a name does nothing.
            ACTION_CONNECT -> intent.getStringExtra(EXTRA_NAME)?.let { startTunnel(it) }
            else -> {
                // Any other start reconnects the last tunnel, if there is one.
                val last = lastTunnel(this)
                if (last != null) {
                    startTunnel(last)
                } else {
                    stopSelf()
                }
            }
        }
        // The system does not restart the service after killing it; only a new start command
        // reconnects.
        return START_NOT_STICKY
    }

    /** The user revoked consent in system settings, or another tunnel took over. */
    override fun onRevoke() = stopTunnel()

    override fun onDestroy() {
        instance = null
        // The core is stopped before the scope is cancelled and the interface closed.
        Running.current?.go?.stop()
        scope.cancel()
        closeInterface()
        super.onDestroy()
    }

    private fun startTunnel(name: String) {
        // Show something is happening before awaiting anything; the system expects
        // startForeground soon after a start-foreground call.
        notify(name, getString(R.string.connecting))
        val old = job
        // job is replaced at once, so a later stopTunnel or startTunnel joins this newest session,
        // and each new session waits for the one before it.
        job = scope.launch {
            // Stop the previous tunnel and wait for it before starting this one. Its end is
            // recorded before the wait, so the old session, no longer current, neither records it
            // again nor finishes the service that this session runs in.
            if (old != null) {
                Running.current?.let { c -> c.go?.let { Running.stopped(c.name, ""); it.stop() } }
                old.join()
            }
            run(name)
        }
    }

    private suspend fun run(name: String) {
        Running.set(name, null, TunnelState.CONNECTING)
        // Stored before the tunnel is read, so even a tunnel that then fails is the one a later
        // plain start reconnects.
        setLastTunnel(this, name)

        val files = TunnelFiles(tunnelsDir(this), KeystoreSecrets())

        // Whatever goes wrong here is reported as the failure message.
        val go = try {
            val tunnel = files.read(name) ?: error("no tunnel named $name")
            // Set before Mobile.start, which gets this service as its Platform; configure reads
            // session for the VPN session name.
            session = name
            Mobile.start(Mobile.withPassword(tunnel.config, files.password(name)), this)
        } catch (e: Exception) {
            Log.e(TAG, "$name: ${e.message}")
            Running.fail(name, e.message ?: e.toString())
            // finish closes any interface built during the failed start and removes the
            // notification.
            finish()
            return
        }
        // The stored rules are applied here. A failure is logged and non-fatal.
        files.read(name)?.let { tunnel ->
            if (tunnel.rulesEnabled && tunnel.rules.isNotBlank()) {
                try {
                    go.setRules(
                        tunnel.rules,
                        true,
                        tunnel.rulesNative && nativeRulesSupported,
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "$name: rules: ${e.message}")
                }
            }
        }
        // From here Running.current.go is this core, which the stop paths and the status loop's
        // identity checks compare against.
        Running.set(name, go, TunnelState.CONNECTING)

        val network = watchNetwork(go)

        // The core's state is polled once a second.
        val status = scope.launch {
            var shown: TunnelState? = null
            while (isActive) {
                // A failed call or a status that does not decode is skipped, so the last state
                // stays until the next poll.
                val st = runCatching { mobileJson.decodeFromString(TunnelStatus.serializer(), go.statusJSON()) }
                    .getOrNull()
                // Only a tunnel that is still the current one updates the state.
                if (st != null && Running.current?.go === go) {
                    Running.set(name, go, st.state)
                    // The notification is reposted only when the state changes, not every second.
                    if (st.state != shown) {
                        shown = st.state
                        notify(name, stateWords(st))
                    }
                }
                delay(1_000)
            }
        }

        // Blocks until the core stops. What follows in finally also runs when the scope is
        // cancelled during the wait.
        val reason = try {
            runInterruptible(Dispatchers.IO) { go.waitStopped() }
        } finally {
            status.cancel()

            if (network != null) {
                // Unregistering may throw; the failure is ignored since the session is over.
                runCatching { getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(network) }
            }
        }
        Log.i(TAG, "$name stopped: $reason")

        // A newer session may already have taken the slot; its state is not this one's.
        if (Running.current?.go === go) {
            Running.stopped(name, reason)
            finish()
        }
    }

    /**
     * Forwards changes of the real (non-VPN, internet-capable) networks to the
     * core. Returns null if it could not register.
     */
    private fun watchNetwork(go: Tunnel): ConnectivityManager.NetworkCallback? {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return null
        // Networks already up are known, so the callbacks replayed on
        // registration do not count as changes.
        val known = Collections.synchronizedSet(mutableSetOf<Network>())
        for (n in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) {
                known.add(n)
            }
        }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // add is true only for a network not already known, so the callbacks replayed on
                // registration cause no change.
                if (known.add(network)) go.networkChanged()
            }
            override fun onLost(network: Network) {
                if (known.remove(network)) go.networkChanged()
            }
        }
        // Only networks that carry internet traffic outside a VPN.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        return try {
            cm.registerNetworkCallback(request, cb)
            cb
        } catch (e: Exception) {
            Log.w(TAG, "watching the network: ${e.message}")
            null
        }
    }

    private fun stopTunnel() {
        Running.current?.let { Running.set(it.name, it.go, TunnelState.DISCONNECTING) }
        val go = Running.current?.go
        scope.launch {
            // Stop the core, wait for the running session, then tear down.
            go?.stop()
            // Waits for run to return, which may already have called finish; finish runs again
            // here after the state is cleared.
            job?.join()
            Running.clear()
            finish()
        }
    }

    fun finish() {
        closeInterface()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeInterface() = synchronized(this) {
        pfd?.close()
        pfd = null
    }

    // --- Platform ---

    /**
     * Builds the interface from the config's VPN block and returns the fd.
     */
    override fun configure(settingsJSON: String): Long {
        val vpn = mobileJson.decodeFromString(VpnSettings.serializer(), settingsJSON)
        // Reads and writes on the returned fd block.
        val builder = Builder().setSession(session).setBlocking(true)

        if (vpn.mtu > 0) builder.setMtu(vpn.mtu)
        vpn.addresses.forEach { cidr -> splitPrefix(cidr).let { (host, prefix) -> builder.addAddress(host, prefix) } }
        vpn.routes.forEach { cidr -> splitPrefix(cidr).let { (host, prefix) -> builder.addRoute(host, prefix) } }

        // excludeRoute is only available from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (cidr in vpn.excluded) {
                splitPrefix(cidr).let { (host, prefix) ->
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(host), prefix))
                }
            }
        }

        vpn.dns?.let { dns ->
            dns.servers.forEach { builder.addDnsServer(it) }
            dns.search.forEach { builder.addSearchDomain(it) }
            // Match domains are added as search domains too, skipping empty and
            // already-listed ones.
            dns.match.filter { it.isNotEmpty() && it !in dns.search }
                .forEach { builder.addSearchDomain(it) }
        }

        builder.setConfigureIntent(openApp())
        // establish returns null when the app holds no VPN permission, which is turned into a
        // failure that run reports.
        val parcel = builder.establish()
            ?: throw IllegalStateException(getString(R.string.the_vpn_permission_was_not_given))

        // Replace any earlier interface.
        synchronized(this) {
            pfd?.close()
            pfd = parcel
        }
        // The fd is not detached: pfd still owns it, so it stays valid only until closeInterface
        // or the next configure closes it.
        return parcel.fd.toLong()
    }

    /**
     * Sockets passed here bypass the VPN, so the core's own traffic is not routed back into the
     * tunnel.
     */
    override fun protect(fd: Long): Boolean = protect(fd.toInt())

    override fun log(level: Long, msg: String) {
        val p = when {
            // Levels 8 and up are errors, 4 to 7 warnings, 0 to 3 info, negatives debug; for
            // example 4 logs WARN and -4 logs DEBUG.
            level >= Mobile.LogError -> Log.ERROR
            level >= Mobile.LogWarn -> Log.WARN
            level >= Mobile.LogInfo -> Log.INFO
            else -> Log.DEBUG
        }
        Log.println(p, TAG, msg)
    }

    // --- notification ---

    private fun notify(name: String, text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists has no effect, so it is done on every notify.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.status), NotificationManager.IMPORTANCE_LOW),
        )
        val note = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(name)
            .setContentText(text)
            .setContentIntent(openApp())
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    null, getString(R.string.disconnect),
                    PendingIntent.getService(
                        this, 1,
                        Intent(this, TunnelService::class.java).setAction(ACTION_DISCONNECT),
                        PendingIntent.FLAG_IMMUTABLE,
                    ),
                ).build(),
            )
            .build()
        // From API 34 a foreground service must give its type when it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION, note)
        }
    }

    private fun stateWords(st: TunnelStatus): String = when (st.state) {
        // The transport is shown when the core reports one.
        TunnelState.CONNECTED ->
            st.transport?.takeIf(String::isNotEmpty)
                ?.let { getString(R.string.connected_transport, it) }
                ?: getString(R.string.connected)
        TunnelState.CONNECTING -> getString(R.string.connecting)
        TunnelState.RECONNECTING -> getString(R.string.reconnecting)
        TunnelState.REFUSED -> getString(R.string.refused_by_the_server)
        TunnelState.STOPPED -> getString(R.string.stopped)
        else -> getString(R.string.disconnected)
    }

    private fun openApp() = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE,
    )

    companion object {
        private const val TAG = "CorrectIP"
        private const val CHANNEL = "tunnel"
        private const val NOTIFICATION = 1
        private const val PREFS = "service"
        private const val LAST = "last"

        const val ACTION_CONNECT = "io.github.bravonia.correctip.CONNECT"
        const val ACTION_DISCONNECT = "io.github.bravonia.correctip.DISCONNECT"
        const val EXTRA_NAME = "name"

        fun tunnelsDir(context: Context) = File(context.filesDir, "tunnels")

        fun lastTunnel(context: Context): String? =
            context.getSharedPreferences(PREFS, MODE_PRIVATE).getString(LAST, null)

        fun setLastTunnel(context: Context, name: String?) {
            context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(LAST, name).apply()
        }

        /** The running service, if any. */
        @Volatile
        var instance: TunnelService? = null
            private set
    }
}
