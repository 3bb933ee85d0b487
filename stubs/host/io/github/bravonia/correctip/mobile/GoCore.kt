// Stand-in for the Go core's config, rules and list functions, which live in the app's native
// library under the phone. ShadowMobile hands each `native` method of Mobile here under the host.
// Formats are this stand-in's own: configs are INI text ([Server] with URL, Client, Transport,
// Password, ServerRoutes), rules are one rule a line ("direct 10.0.0.0/8", "fallback proxy").
package io.github.bravonia.correctip.mobile

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json

object GoCore {
    const val VERSION = "host-stand-in-1"

    fun validName(name: String) = Regex("[A-Za-z0-9]{1,15}").matches(name)

    // --- configs ---

    /** A parsed config: its [Server] keys, and what the server is reached at. */
    class Config(val keys: Map<String, String>) {
        val url: URI = URI(keys["URL"] ?: throw Exception("no URL in [Server]"))
        val host: String = url.host ?: throw Exception("URL: no host in ${keys["URL"]}")
        val port: Int = if (url.port > 0) url.port else if (url.scheme == "http") 80 else 443
        val client = keys["Client"].orEmpty()
        val transport = keys["Transport"].orEmpty()
        val password = keys["Password"].orEmpty()
        val serverRoutes = !keys["ServerRoutes"].equals("off", ignoreCase = true)

        init {
            if (url.scheme != "https" && url.scheme != "http") throw Exception("URL: ${url.scheme}: not http or https")
        }
    }

    fun parse(text: String): Config {
        val keys = mutableMapOf<String, String>()
        var section = ""
        text.lines().forEachIndexed { i, raw ->
            val line = raw.trim()
            val header = header(line)
            when {
                line.isEmpty() || line.startsWith("#") || line.startsWith(";") -> {}
                header != null -> section = header
                '=' in line -> if (section == "Server") {
                    keys[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
                }
                else -> throw Exception("line ${i + 1}: cannot read \"$line\"")
            }
        }
        return Config(keys)
    }

    /** The section that [line] opens ("[Server]", "[ Server ]"), or null when it opens none. */
    private fun header(line: String) =
        line.trim().takeIf { it.startsWith("[") && it.endsWith("]") }?.let { it.substring(1, it.length - 1).trim() }

    fun checkConfig(text: String): String {
        val c = parse(text)
        return buildJsonObject {
            put("server", c.url.toString())
            put("client", c.client)
            put("transport", c.transport)
            put("password_set", c.password.isNotEmpty())
        }.toString()
    }

    fun configPassword(text: String) = parse(text).password

    fun configWithoutPassword(text: String): String {
        parse(text)
        return text.lines().filterNot { isPasswordLine(it) }.joinToString("\n")
    }

    /** The config with [password] as its Password line (none when it is empty). */
    fun withPassword(text: String, password: String): String {
        val lines = configWithoutPassword(text).lines().toMutableList()
        if (password.isNotEmpty()) {
            lines.add(lines.indexOfFirst { header(it) == "Server" } + 1, "Password = $password")
        }
        return lines.joinToString("\n")
    }

    private fun isPasswordLine(line: String) =
        line.contains('=') && line.substringBefore('=').trim() == "Password"

    // --- rules ---

    class Rules(val rules: List<Pair<String, String>>, val fallback: String, val warnings: List<String>)

    private val actions = setOf("direct", "proxy")

    /** "10.0.0.0/8", "2001:db8::/32", or a bare address as its own /32 or /128. */
    fun prefix(text: String): String? {
        val address = text.substringBefore('/')
        val ip = when {
            Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(address) &&
                address.split('.').all { it.toInt() <= 255 } -> 32
            ':' in address && Regex("[0-9A-Fa-f:.]+").matches(address) ->
                runCatching { InetAddress.getByName(address); 128 }.getOrNull()
            else -> null
        } ?: return null
        if ('/' !in text) return "$address/$ip"
        val bits = text.substringAfter('/').toIntOrNull() ?: return null
        return if (bits in 0..ip) text else null
    }

    fun parseRules(text: String): Rules {
        val rules = mutableListOf<Pair<String, String>>()
        val warnings = mutableListOf<String>()
        var fallback = "proxy"
        text.lines().forEachIndexed { i, raw ->
            val words = raw.substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) return@forEachIndexed
            if (words.size != 2 || words[0] !in actions + "fallback") throw Exception("line ${i + 1}: cannot read \"${raw.trim()}\"")
            if (words[0] == "fallback") {
                if (words[1] !in actions) throw Exception("line ${i + 1}: no action \"${words[1]}\"")
                fallback = words[1]
                return@forEachIndexed
            }
            val p = prefix(words[1]) ?: throw Exception("line ${i + 1}: not a prefix: \"${words[1]}\"")
            if (rules.any { it.first == p }) warnings += "line ${i + 1}: $p is listed twice"
            rules += p to words[0]
        }
        return Rules(rules, fallback, warnings)
    }

    fun checkRules(text: String): String {
        val r = parseRules(text)
        return buildJsonObject {
            put("rules", JsonArray(r.rules.map { (p, a) -> buildJsonObject { put("prefix", p); put("action", a) } }))
            put("fallback", r.fallback)
            if (r.warnings.isNotEmpty()) put("warnings", JsonArray(r.warnings.map(::JsonPrimitive)))
        }.toString()
    }

    /** Writes a RuleList (as JSON) back as rules text, refusing what checkRules would refuse. */
    fun formatRules(json: String): String {
        val list = Json.parseToJsonElement(json).jsonObject
        val fallback = list["fallback"]?.jsonPrimitive?.content ?: "proxy"
        val lines = list["rules"]?.jsonArray.orEmpty().map {
            val rule = it.jsonObject
            "${rule["action"]?.jsonPrimitive?.content ?: "proxy"} ${rule["prefix"]?.jsonPrimitive?.content}"
        } + "fallback $fallback"
        val text = lines.joinToString("\n") + "\n"
        parseRules(text)
        return text
    }

    /** [rules] with a rule under [action] for each prefix of [list] (one a line) not yet there. */
    fun appendList(rules: String, action: String, list: String): String {
        if (action !in actions) throw Exception("no action \"$action\"")
        val have = parseRules(rules).rules.map { it.first }.toMutableSet()
        val added = list.lines().mapIndexedNotNull { i, raw ->
            val word = raw.substringBefore('#').trim()
            if (word.isEmpty()) return@mapIndexedNotNull null
            val p = prefix(word) ?: throw Exception("list line ${i + 1}: not a prefix: \"$word\"")
            if (have.add(p)) "$action $p" else null
        }
        return (rules.trimEnd().lines().filter { it.isNotBlank() } + added).joinToString("\n") + "\n"
    }

    fun downloadList(url: String): String {
        val uri = URI(url)
        if (uri.scheme != "https" && uri.scheme != "http") throw Exception("$url: not http or https")
        val connection = uri.toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (connection.responseCode != 200) {
                throw Exception("GET $url: ${connection.responseCode} ${connection.responseMessage}")
            }
            return connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            connection.disconnect()
        }
    }

    /** The stand-in ships no default lists. */
    fun defaultRuleLists() = JsonArray(emptyList()).toString()
}
