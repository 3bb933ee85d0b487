/*
 * Delegates config checking and password handling to the Go core through Mobile, and call turns
 * exceptions thrown there into ConfigException.
 */
package io.github.bravonia.correctip.model

import io.github.bravonia.correctip.mobile.Mobile

/** [ConfigCodec] backed by the gomobile Go core. */
object GoConfig : ConfigCodec {
    /**
     * The core returns JSON, which is decoded into ConfigInfo outside call, so decode errors are
     * not wrapped.
     */
    override fun check(text: String): ConfigInfo = mobileJson
        .decodeFromString(ConfigInfo.serializer(), call { Mobile.checkConfig(text) })

    override fun withoutPassword(text: String): String = call { Mobile.configWithoutPassword(text) }

    override fun password(text: String): String = call { Mobile.configPassword(text) }

    override fun withPassword(text: String, password: String): String =
        call { Mobile.withPassword(text, password) }

    /**
     * Not wrapped in call, so exceptions from the core propagate unchanged.
     */
    override fun validName(name: String): Boolean = Mobile.validName(name)

    /** Version of the linked Go core. */
    val goVersion: String get() = Mobile.version()

    /**
     * The message falls back to toString when the exception has none.
     */
    internal fun call(f: () -> String): String = try {
        f()
    } catch (e: Exception) {
        throw ConfigException(e.message ?: e.toString())
    }
}
