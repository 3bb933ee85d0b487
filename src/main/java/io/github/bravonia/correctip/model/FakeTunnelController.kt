/*
 * Simulates a tunnel backend in memory, keyed by tunnel name: profiles, passwords, states, connect
 * times and log records live in separate maps guarded by this object's monitor. Every state change
 * goes through transition, which stores the new state and then calls onStateChange outside the
 * lock. connect and disconnect cooperate through the stored state: a disconnect during the connect
 * delay resets it, and connect notices this and stops. Status and stats are built from the
 * recorded connect time, and stats exist only while one is recorded.
 */
package io.github.bravonia.correctip.model

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * An in-memory [TunnelController]: `connect` moves CONNECTING → CONNECTED
 * after a short delay, configs containing "refuse" end in REFUSED, and stats
 * report a steadily growing link.
 */
class FakeTunnelController(
    tunnels: List<Tunnel> = emptyList(),
    var connectDelay: Long = 500L,
    /** Bytes the fake counts up per connected second. */
    var rate: Long = 125_000L,
) : TunnelController {

    /**
     * Profiles indexed by name; if the constructor list has a duplicate name, the last one wins.
     */
    private val tunnels = tunnels.associateBy { it.name }.toMutableMap()
    private val passwords = mutableMapOf<String, String>()
    private val states = mutableMapOf<String, TunnelState>()
    private val connectedAt = mutableMapOf<String, Instant>()
    private val logLines = mutableMapOf<String, MutableList<LogRecord>>()
    /**
     * One sequence counter is shared by all tunnels, so record numbers rise across tunnels,
     * starting at 1.
     */
    private var seq = 0L

    override var onStateChange: ((String, TunnelState) -> Unit)? = null

    override suspend fun load(): List<Pair<Tunnel, TunnelState>> = synchronized(this) {
        tunnels.values.map { it to (states[it.name] ?: TunnelState.DISCONNECTED) }
    }

    override suspend fun save(tunnel: Tunnel, password: String?, replacing: String?) {
        var previous = synchronized(this) { tunnels[tunnel.name] }
        // On a rename the old profile is stopped and removed, and its rules carry over because
        // previous now holds the removed entry.
        if (replacing != null && replacing != tunnel.name) {
            disconnect(replacing)
            synchronized(this) {
                previous = tunnels.remove(replacing)
                val pw = passwords.remove(replacing)
                // Без явного пароля наследуем пароль заменяемого профиля.
                if (password == null && pw != null) passwords[tunnel.name] = pw
            }
        }
        // Rules always come from the stored profile, never from the argument; a new name with no
        // previous profile gets empty, disabled rules.
        synchronized(this) {
            // Правила и их включение переносятся из прежнего профиля.
            tunnels[tunnel.name] = tunnel.copy(
                rules = previous?.rules ?: "",
                rulesEnabled = previous?.rulesEnabled ?: false,
            )
            if (password != null) passwords[tunnel.name] = password
        }
    }

    override suspend fun setRules(
        name: String,
        text: String,
        enabled: Boolean,
        native: Boolean,
    ) {
        val existing = synchronized(this) { tunnels[name] } ?: return
        // Only enabled, non-blank rules count as applied; the ServerRoutes check is skipped
        // otherwise, and also for native rules.
        val apply = enabled && text.isNotBlank()
        // Применяемые правила требуют маршрутов сервера.
        if (apply && !native &&
            Regex("""(?im)^\s*ServerRoutes\s*=\s*off\s*$""").containsMatchIn(existing.config)) {
            throw ConfigException("rules need the server's routes (ServerRoutes = off)")
        }
        // The log line is written only for an active tunnel, but the stored profile is updated
        // either way.
        if (state(name).isActive) log(name, "INFO", if (apply) "rules applied" else "rules off")
        synchronized(this) {
            tunnels[name] = existing.copy(
                rules = text,
                rulesEnabled = enabled,
                rulesNative = native,
            )
        }
    }

    override suspend fun delete(name: String) {
        disconnect(name)
        synchronized(this) {
            tunnels.remove(name)
            passwords.remove(name)
        }
    }

    override suspend fun password(name: String): String = synchronized(this) {
        passwords[name] ?: ""
    }

    override suspend fun connect(name: String) {
        // Unknown names are ignored without any state change.
        val tunnel = synchronized(this) { tunnels[name] } ?: return
        transition(name, TunnelState.CONNECTING)
        log(name, "INFO", "connecting")
        delay(connectDelay)
        if (state(name) != TunnelState.CONNECTING) return // disconnect during the handshake

        // This uses the profile read before the delay, so edits made during the delay don't affect
        // this attempt.
        if (tunnel.config.contains("refuse")) {
            log(name, "ERROR", "the server refused the credentials")
            transition(name, TunnelState.REFUSED)
            return
        }
        // The time is recorded before the CONNECTED transition, so status and stats see it as soon
        // as listeners are told.
        synchronized(this) { connectedAt[name] = Instant.now() }
        log(name, "INFO", "connected")
        if (tunnel.rulesEnabled && !tunnel.rules.isBlank()) {
            log(name, "INFO", "rules applied")
        }
        transition(name, TunnelState.CONNECTED)
    }

    override suspend fun disconnect(name: String) {
        // Repeated calls do nothing, so save and delete can call this on tunnels that never ran.
        if (state(name) == TunnelState.DISCONNECTED) return
        synchronized(this) { connectedAt.remove(name) }
        log(name, "INFO", "stopped")
        transition(name, TunnelState.DISCONNECTED)
    }

    override suspend fun status(name: String): TunnelStatus? {
        val st = state(name)
        if (st == TunnelState.DISCONNECTED) return null
        // While CONNECTING no time has been recorded yet, so since is null; REFUSED reports only
        // the error.
        val since = synchronized(this) { connectedAt[name] }
        return when (st) {
            TunnelState.CONNECTED ->
                TunnelStatus(
                    state = st,
                    since = since,
                    server = "203.0.113.1:443",
                    transport = "HTTP/3",
                    addresses = listOf("10.7.0.2/32", "fd00:7::2/128"),
                    routes = listOf("0.0.0.0/0", "::/0"),
                    dns = listOf("10.7.0.1"),
                )
            TunnelState.REFUSED -> TunnelStatus(st, lastError = "the server refused the credentials")
            else -> TunnelStatus(st, since = since)
        }
    }

    override suspend fun stats(name: String): TunnelStats? {
        val since = synchronized(this) { connectedAt[name] } ?: return null
        // A clock that moved backwards yields 0. Example: 10 seconds at the default rate gives
        // 1,250,000, 1,250, 312,500 and 312 (1,250,000 / 4,000 truncated).
        val seconds = maxOf(0L, Duration.between(since, Instant.now()).seconds)
        return TunnelStats(
            seconds * rate,
            seconds * rate / 1_000,
            seconds * rate / 4,
            seconds * rate / 4_000,
        )
    }

    override suspend fun logs(name: String, since: Long): List<LogRecord> = synchronized(this) {
        // Returns records numbered above since, in insertion order; passing the last seen number
        // fetches only newer lines, and 0 fetches all.
        logLines[name].orEmpty().filter { it.seq > since }
    }

    @Synchronized
    fun state(name: String): TunnelState = states[name] ?: TunnelState.DISCONNECTED

    private fun transition(name: String, newState: TunnelState) {
        synchronized(this) { states[name] = newState }
        // The listener runs outside the lock, so it can call back into this controller.
        onStateChange?.invoke(name, newState)
    }

    @Synchronized private fun log(name: String, level: String, msg: String) {
        seq++
        logLines.getOrPut(name) { mutableListOf() }
            .add(LogRecord(seq, Instant.now(), level, msg))
    }

    companion object {
        /**
         * Sample profiles for the constructor; neither config contains "refuse", so both of them
         * connect.
         */
        val demo = listOf(
            Tunnel(
                name = "home",
                config = "[Server]\nURL = https://vpn.example.com/home\nClient = phone\n",
            ),
            Tunnel(
                name = "office",
                config = "[Server]\nURL = https://vpn.example.org/office\nClient = phone\nTransport = h2\n",
            ),
        )
    }
}
