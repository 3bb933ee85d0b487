// Stand-in for the Go core's tunnel engine, which lives in the app's native library under the
// phone. Its server is this stand-in's own: the address it offers comes from the config's client
// name, a host under .invalid cannot be reached, and an empty password is refused. Packets are
// read from the interface that Platform.configure hands back, framed by the host's VPN device
// (HostVpn: who wrote it, then a two-byte length before each packet), and counted. The server
// answers each packet it forwards with the same packet, source and destination swapped, and the
// core writes that answer to the interface and counts it as received.
package io.github.bravonia.correctip.mobile

import io.github.bravonia.correctip.host.HostVpn
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.time.Instant
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GoEngine(private val config: GoCore.Config, private val platform: Platform) {
    @Volatile private var state = "connecting"
    private var since: Instant? = null
    private var lastError: String? = null
    private var nextRetry: Instant? = null
    private var rules: GoCore.Rules? = null
    private var native = false
    @Volatile private var device: RandomAccessFile? = null
    private var answers: FileOutputStream? = null
    private var builtRoutes = emptyList<String>()
    private val logs = mutableListOf<JsonObject>()
    private var seq = 0L
    private var txBytes = 0L
    private var txPackets = 0L
    private var rxBytes = 0L
    private var rxPackets = 0L
    private val drops = mutableMapOf("not_ours" to 0L, "disconnected" to 0L, "malformed" to 0L)
    @Volatile private var stopping = false
    private val stopped = CompletableFuture<String>()

    // The client's address and the server's DNS, in a /24 picked by the client name.
    private val net = config.client.hashCode().let { "10.${(it ushr 8) and 255}.${it and 255}" }
    private val addresses = listOf("$net.2/32")
    private val dns = listOf("$net.1")
    private val routes = if (config.serverRoutes) listOf("0.0.0.0/0") else emptyList()

    /** Builds the interface at once, as the core does before it returns from start. */
    init {
        log(Mobile.LogInfo, "connecting to ${config.host}:${config.port}")
        configure()
        thread(name = "go-tunnel", isDaemon = true) { run() }
    }

    private fun run() {
        Thread.sleep(HANDSHAKE_MS)
        when {
            config.host.endsWith(".invalid") -> return finish("dial ${config.host}:${config.port}: no such host")
            config.password.isEmpty() -> synchronized(this) {
                lastError = "the server refused the credentials: no password"
                state = "refused"
                log(Mobile.LogError, lastError!!)
            }
            else -> connected("connected")
        }
        while (!stopping) {
            val retry = nextRetry
            if (state == "reconnecting" && retry != null && Instant.now() >= retry) {
                // A failed rebuild stops the tunnel with its error, as any stop on an error does.
                try { configure() } catch (e: Exception) { return finish(e.message ?: e.toString()) }
                connected("reconnected")
            }
            if (!readPacket()) Thread.sleep(20)
        }
        finish("")
    }

    private fun connected(word: String) = synchronized(this) {
        state = "connected"
        since = Instant.now()
        nextRetry = null
        log(Mobile.LogInfo, "$word to ${config.host}:${config.port}")
    }

    private fun finish(reason: String) {
        synchronized(this) { device?.close(); device = null; answers?.close(); answers = null }
        if (reason.isNotEmpty()) log(Mobile.LogError, reason)
        stopped.complete(reason)
    }

    // Built from the rules the core holds, or [r] when new rules are to be applied: direct
    // prefixes leave the interface's routes when the system routes by the rules.
    private fun configure(r: GoCore.Rules? = rules?.takeIf { native }) {
        val direct = r?.rules.orEmpty().filter { it.second == "direct" }.map { it.first }
        val proxy = r?.rules.orEmpty().filter { it.second == "proxy" }.map { it.first }
        val built = if (r?.fallback == "direct") proxy else routes
        val settings = buildJsonObject {
            put("addresses", strings(addresses))
            put("routes", strings(built))
            put("excluded", strings(if (r?.fallback == "direct") emptyList() else direct))
            put("dns", buildJsonObject { put("servers", strings(dns)) })
        }
        val fd = platform.configure(settings.toString())
        synchronized(this) {
            device?.close()
            device = RandomAccessFile("/proc/self/fd/$fd", "r")
            answers?.close()
            answers = FileOutputStream("/proc/self/fd/$fd", true)
            builtRoutes = built
        }
    }

    /** Reads one framed packet if a whole one is there; false when there is none yet. */
    private fun readPacket(): Boolean = synchronized(this) {
        val file = device ?: return false
        val at = file.filePointer
        if (file.length() - at < 3) return false
        val from = file.readUnsignedByte()
        val size = file.readUnsignedShort()
        if (file.length() - file.filePointer < size) { file.seek(at); return false }
        val packet = ByteArray(size).also { file.readFully(it) }
        if (from == HostVpn.FROM_CORE) return true
        val source = source(packet)
        val cause = when {
            source == null -> "malformed"
            state != "connected" -> "disconnected"
            addresses.none { it.substringBefore('/') == source } -> "not_ours"
            else -> null
        }
        if (cause != null) drops[cause] = drops.getValue(cause) + 1
        else { txPackets++; txBytes += size; answer(packet) }
        return true
    }

    /** Writes the server's answer to [p] to the interface, in one write, and counts it. */
    private fun answer(p: ByteArray) {
        val reply = p.copyOf()
        p.copyInto(reply, 12, 16, 20)
        p.copyInto(reply, 16, 12, 16)
        answers?.write(HostVpn.frame(HostVpn.FROM_CORE, reply))
        rxPackets++
        rxBytes += p.size
    }

    /** The IPv4 source address, or null when the packet is not a whole IPv4 packet. */
    private fun source(p: ByteArray): String? {
        if (p.size < 20 || (p[0].toInt() ushr 4) != 4) return null
        val total = ((p[2].toInt() and 255) shl 8) or (p[3].toInt() and 255)
        if (total != p.size || (p[0].toInt() and 15) * 4 > total) return null
        return (12..15).joinToString(".") { (p[it].toInt() and 255).toString() }
    }

    @Synchronized private fun log(level: Long, msg: String) {
        seq++
        val name = when { level >= 8 -> "ERROR"; level >= 4 -> "WARN"; level >= 0 -> "INFO"; else -> "DEBUG" }
        logs += buildJsonObject { put("seq", seq); put("time", Instant.now().toString()); put("level", name); put("msg", msg) }
        platform.log(level, msg)
    }

    @Synchronized fun statusJSON(): String = buildJsonObject {
        put("state", state)
        since?.let { put("since", it.toString()) }
        put("server", "${config.host}:${config.port}")
        if (config.transport.isNotEmpty()) put("transport", config.transport)
        put("addresses", strings(addresses))
        put("routes", strings(builtRoutes))
        put("dns", strings(dns))
        lastError?.let { put("last_error", it) }
        nextRetry?.let { put("next_retry", it.toString()) }
    }.toString()

    @Synchronized fun statsJSON(): String = buildJsonObject {
        put("rx_bytes", rxBytes)
        put("rx_packets", rxPackets)
        put("tx_bytes", txBytes)
        put("tx_packets", txPackets)
        put("dropped", drops.values.sum())
        put("drops", JsonObject(drops.mapValues { JsonPrimitive(it.value) }))
    }.toString()

    @Synchronized fun logsJSON(after: Long): String = JsonArray(logs.filter { it.getValue("seq").toString().toLong() > after }).toString()

    /** Checks [text] first: rules it cannot apply are refused and the running ones stay. */
    fun setRules(text: String, enabled: Boolean, native: Boolean) {
        val parsed = GoCore.parseRules(text)
        // Without the server's routes only the system can route by the rules.
        if (enabled && !native && !config.serverRoutes) throw Exception("rules need the server's routes (ServerRoutes = off)")
        // The interface is rebuilt when the system routed by the old rules or is to route by the
        // new ones; a failed rebuild throws before the new rules are kept.
        if (device != null && ((this.native && rules != null) || (native && enabled))) {
            configure(parsed.takeIf { enabled && native })
        }
        synchronized(this) {
            rules = if (enabled) parsed else null
            this.native = native
            log(Mobile.LogInfo, if (enabled) "rules applied: ${parsed.rules.size} rules" else "rules off")
        }
    }

    @Synchronized fun networkChanged() {
        if (state != "connected") return
        state = "reconnecting"
        nextRetry = Instant.now().plusMillis(RETRY_MS)
        log(Mobile.LogWarn, "the network changed; reconnecting")
    }

    fun stop() { stopping = true }

    fun waitStopped(): String = stopped.get()

    private fun strings(list: List<String>) = JsonArray(list.map(::JsonPrimitive))

    private companion object {
        const val HANDSHAKE_MS = 300L
        const val RETRY_MS = 3_000L
    }
}
