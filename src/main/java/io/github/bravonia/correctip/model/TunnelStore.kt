package io.github.bravonia.correctip.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The tunnel list and their states, kept in sync with one
 * [TunnelController] and validated through one [ConfigCodec].
 */
class TunnelStore(
    val controller: TunnelController,
    val config: ConfigCodec,
    /** Parses, formats and extends the rules text of a tunnel. */
    val rules: RulesCodec = GoRules,
) {
    private val _tunnels = MutableStateFlow<List<Tunnel>>(emptyList())
    private val _states = MutableStateFlow<Map<String, TunnelState>>(emptyMap())
    val tunnels: StateFlow<List<Tunnel>> = _tunnels.asStateFlow()
    val states: StateFlow<Map<String, TunnelState>> = _states.asStateFlow()

    /** Last connect failure message. */
    val error = MutableStateFlow<String?>(null)

    init {
        // State changes are merged one name at a time between full loads.
        controller.onStateChange = { name, state ->
            _states.update { it + (name to state) }
        }
    }

    /** Rebuild the tunnel list and the states from the controller. */
    suspend fun load() {
        val loaded = controller.load()
        // Sorted by name, so active picks the first active tunnel in name order.
        _tunnels.value = loaded.map { it.first }.sortedBy { it.name }
        // Replaces the whole map, dropping states of tunnels the controller no longer returns.
        _states.value = loaded.associate { it.first.name to it.second }
    }

    fun tunnel(name: String): Tunnel? =
        _tunnels.value.firstOrNull { it.name == name }

    fun state(name: String): TunnelState =
        _states.value[name] ?: TunnelState.DISCONNECTED

    /** The name of the first tunnel whose state is active, if any. */
    val active: String?
        get() = _tunnels.value.firstOrNull { state(it.name).isActive }?.name

    /**
     * Save a new tunnel under [name]. Validation happens first and
     * throws, so nothing is saved under a name that is refused.
     */
    suspend fun add(name: String, text: String, password: String = "") {
        check(name, old = null)
        val (clean, keychain) = split(text, password)
        // Add always passes a string, empty when no password was found, while update passes null
        // in that case.
        controller.save(Tunnel(name, clean), keychain ?: "", null)
        load()
    }

    /** Rewrite the tunnel [old] under [name], which may rename it. */
    suspend fun update(old: String, name: String, text: String, password: String = "") {
        check(name, old)
        val (clean, keychain) = split(text, password)
        controller.save(Tunnel(name, clean), keychain, old)
        load()
    }

    suspend fun delete(name: String) {
        controller.delete(name)
        load()
    }

    /**
     * `false` disconnects [name]. `true` first disconnects every other
     * tunnel that is not disconnected, then connects [name]; a failed
     * connect is reported through [error].
     */
    suspend fun setConnected(name: String, on: Boolean) {
        if (!on) {
            controller.disconnect(name)
            return
        }
        for (other in _tunnels.value.map { it.name }) {
            // Unknown names count as DISCONNECTED through state(), so only tunnels with a known
            // other state are disconnected.
            if (other != name && state(other) != TunnelState.DISCONNECTED) {
                controller.disconnect(other)
            }
        }
        // Only connect failures are caught; a failing disconnect above still throws to the caller.
        try {
            controller.connect(name)
        } catch (e: Exception) {
            error.value = e.message ?: e.toString()
        }
    }

    /** Parse the stored rules text of [name]. */
    fun rules(name: String): RuleList =
        rules.check(tunnel(name)?.rules.orEmpty())

    suspend fun setRules(name: String, list: RuleList) {
        // Keeps the current enabled flag; an unknown tunnel gets false, but setRules then does
        // nothing.
        setRules(name, rules.format(list), tunnel(name)?.rulesEnabled ?: false)
    }

    /** Set whether the rules of [name] are enabled, keeping the text. */
    suspend fun setRulesEnabled(name: String, on: Boolean) {
        setRules(name, tunnel(name)?.rules.orEmpty(), on)
    }

    /** Set the native flag of the rules of [name], keeping the rest. */
    suspend fun setRulesNative(name: String, on: Boolean) {
        val tunnel = tunnel(name) ?: return
        setRules(name, tunnel.rules, tunnel.rulesEnabled, on)
    }

    /**
     * Append a rule that points a whole list at [action], and report
     * how many rules it made.
     */
    suspend fun addList(name: String, list: String, action: RuleAction): Int {
        val (rules, added) = rules.append(tunnel(name)?.rules.orEmpty(), list, action)
        setRules(name, rules, tunnel(name)?.rulesEnabled ?: false)
        return added
    }

    /**
     * Pass the rules to the controller and mirror them in the tunnel
     * list. Does nothing for an unknown tunnel.
     */
    private suspend fun setRules(
        name: String,
        text: String,
        enabled: Boolean,
        native: Boolean = tunnel(name)?.rulesNative ?: false,
    ) {
        // Unknown tunnels never reach the controller, and the list stays unchanged.
        if (tunnel(name) == null) return
        controller.setRules(name, text, enabled, native)
        // Only this tunnel's entry is replaced in place, rather than reloading every tunnel from
        // the controller.
        _tunnels.update { list ->
            list.map {
                if (it.name != name) it
                else it.copy(rules = text, rulesEnabled = enabled, rulesNative = native)
            }
        }
    }

    private fun check(name: String, old: String?) {
        if (!config.validName(name)) throw SaveException.BadName
        // Keeping the same name is allowed, so an update that does not rename is not refused as a
        // duplicate of itself.
        if (name != old && tunnel(name) != null) throw SaveException.Exists(name)
    }

    /** Validate the config and split it into the text without the
     *  password and the password, taken from [password] or else from
     *  the text; null when empty. */
    private fun split(text: String, password: String): Pair<String, String?> {
        config.check(text)
        // An explicit password wins; only an empty one falls back to the password inside the text.
        val extracted = password.ifEmpty { config.password(text) }
        return config.withoutPassword(text) to extracted?.ifEmpty { null }
    }

    sealed class SaveException : Exception() {
        /** Another tunnel already uses this name. */
        data class Exists(val name: String) : SaveException()
        /** The name is refused by [ConfigCodec.validName]. */
        data object BadName : SaveException()
    }
}
