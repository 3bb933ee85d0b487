/*
 * Keeps each tunnel as a group of files in one directory, all named after the tunnel: a config, a
 * sealed password, a rules text and two empty marker files whose presence sets a flag. Every
 * public method is synchronized on the instance, so one object never interleaves its multi-file
 * updates. Config, rules and marker writes go through write, which fills a temporary file and then
 * renames it. Passwords are sealed by Secrets on save and opened again by password.
 */
package io.github.bravonia.correctip.model

import java.io.File
import java.io.IOException

class TunnelFiles(private val dir: File, private val secrets: Secrets) {
    init { dir.mkdirs() }

    @Synchronized
    fun list(): List<Tunnel> =
        (dir.listFiles { f -> f.name.endsWith(CONF) } ?: emptyArray())
            .map { tunnel(it.name.removeSuffix(CONF), it) }
            .sortedBy { it.name }

    @Synchronized
    fun read(name: String): Tunnel? {
        val conf = conf(name)
        return if (conf.isFile) tunnel(name, conf) else null
    }

    /**
     * A missing rules file reads as empty text, and each flag is true only while its marker file
     * exists.
     */
    private fun tunnel(name: String, conf: File) = Tunnel(
        name = name,
        config = conf.readText(),
        rules = rules(name).let { if (it.isFile) it.readText() else "" },
        rulesEnabled = rulesOn(name).isFile,
        rulesNative = rulesNative(name).isFile,
    )

    @Synchronized
    fun save(tunnel: Tunnel, password: String?, replacing: String?) {
        // A rename applies only when replacing names a different tunnel, for example saving "b"
        // with replacing "a".
        if (replacing != null && replacing != tunnel.name) {
            val oldPw = pw(replacing)
            // A null password keeps the old one, so a.password becomes b.password; otherwise the
            // old file is dropped, since the new value is handled below.
            if (password == null && oldPw.isFile) oldPw.renameTo(pw(tunnel.name))
            else oldPw.delete()
            // Clearing the new name's files first means the old tunnel's rules and markers,
            // including any that are absent, carry over exactly.
            rules(tunnel.name).delete(); rulesOn(tunnel.name).delete(); rulesNative(tunnel.name).delete()
            rules(replacing).let { if (it.isFile) it.renameTo(rules(tunnel.name)) }
            rulesOn(replacing).let { if (it.isFile) it.renameTo(rulesOn(tunnel.name)) }
            rulesNative(replacing).let { if (it.isFile) it.renameTo(rulesNative(tunnel.name)) }
            conf(replacing).delete()
        }
        write(conf(tunnel.name), tunnel.config.toByteArray())
        // Null leaves the stored password as it is, and an empty string removes it.
        if (password != null) {
            if (password.isEmpty()) pw(tunnel.name).delete()
            else write(pw(tunnel.name), secrets.seal(password.toByteArray()))
        }
    }

    @Synchronized
    fun delete(name: String) {
        conf(name).delete(); pw(name).delete()
        rules(name).delete(); rulesOn(name).delete(); rulesNative(name).delete()
    }

    // No-op if the tunnel has no config on disk.
    @Synchronized
    fun setRules(name: String, text: String, enabled: Boolean, nativeRules: Boolean) {
        if (!conf(name).isFile) return
        // Deleting the file on empty text lets tunnel read the rules back as "".
        if (text.isEmpty()) rules(name).delete() else write(rules(name), text.toByteArray())
        if (enabled) write(rulesOn(name), ByteArray(0)) else rulesOn(name).delete()
        if (nativeRules) write(rulesNative(name), ByteArray(0)) else rulesNative(name).delete()
    }

    // Returns "" when no password is stored or it cannot be decrypted.
    @Synchronized
    fun password(name: String): String {
        val f = pw(name)
        if (!f.isFile) return ""
        // toByteArray and String(ByteArray) both use UTF-8 in Kotlin, so the text comes back
        // unchanged.
        return try { String(secrets.open(f.readBytes())) } catch (_: Exception) { "" }
    }

    /**
     * For example, "home" maps to "home.conf".
     */
    private fun conf(name: String) = File(dir, "$name$CONF")
    private fun pw(name: String) = File(dir, "$name$PASSWORD")
    private fun rules(name: String) = File(dir, "$name$RULES")
    private fun rulesOn(name: String) = File(dir, "$name$RULES_ON")
    private fun rulesNative(name: String) = File(dir, "$name$RULES_NATIVE")

    // Writes through a temporary file, then renames it into place.
    private fun write(f: File, b: ByteArray) {
        // The temporary name ends in ".tmp", not ".conf", so list never picks it up.
        val tmp = File(dir, ".${f.name}.tmp")
        tmp.writeBytes(b)
        if (!tmp.renameTo(f)) { tmp.delete(); throw IOException("cannot write ${f.name}") }
    }

    private companion object {
        const val CONF = ".conf"
        const val PASSWORD = ".password"
        const val RULES = ".rules"
        // Empty marker file "<name>.rules-native".
        const val RULES_NATIVE = ".rules-native"
        // Empty marker file "<name>.rules-on".
        const val RULES_ON = ".rules-on"
    }
}
