/*
 * Exercises the model layer without any UI: a TunnelStore driven by FakeTunnelController through
 * connects, counters, logs and a refusal, and the JSON decoding of the core's status.
 */
package io.github.bravonia.correctip

import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.bravonia.correctip.model.FakeTunnelController
import io.github.bravonia.correctip.model.GoConfig
import io.github.bravonia.correctip.model.TunnelState
import io.github.bravonia.correctip.model.TunnelStatus
import io.github.bravonia.correctip.model.TunnelStore
import io.github.bravonia.correctip.model.mobileJson
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ModelTest {
    @Test
    fun theFakeControllerDrivesAStore() = runBlocking {
        // The fake starts with its demo tunnels, which load puts into the store as home and
        // office.
        val fake = FakeTunnelController(FakeTunnelController.demo, connectDelay = 10)
        val store = TunnelStore(fake, GoConfig)
        store.load()
        assertEquals(listOf("home", "office"), store.tunnels.value.map { it.name })

        store.setConnected("home", true)
        assertEquals(TunnelState.CONNECTED, store.state("home"))
        assertEquals("203.0.113.1:443", fake.status("home")!!.server)
        // After a sleep of just over a second, the fake's received bytes must be at least one
        // rate's worth.
        Thread.sleep(1_100)
        assertTrue(fake.stats("home")!!.rxBytes >= fake.rate)
        val seen = fake.logs("home", 0L)
        assertEquals(listOf("connecting", "connected"), seen.map { it.msg })
        // Reading from seq 0 gives both entries so far; reading again from the last seq gives
        // none, so the cursor excludes the entry it names.
        assertEquals(emptyList<Any>(), fake.logs("home", seen.last().seq))

        // A URL on refuse.example.com makes the fake refuse; connecting it also disconnects home,
        // and the fake's status keeps the error text.
        store.add("refusing", "[Server]\nURL = https://refuse.example.com/x\nClient = phone\n")
        store.setConnected("refusing", true)
        assertEquals(TunnelState.DISCONNECTED, store.state("home"))
        assertEquals(TunnelState.REFUSED, store.state("refusing"))
        assertEquals("the server refused the credentials", fake.status("refusing")!!.lastError)
    }

    @Test
    fun theCoresStatusReadsGoTimesAndSkipsUnknownKeys() {
        // The time has a +02:00 offset and nine fraction digits and must decode to the same
        // instant in UTC, while the unknown mtu key must not fail the decode.
        val status = mobileJson.decodeFromString(
            TunnelStatus.serializer(),
            """{"state":"connected","since":"2026-01-02T03:04:05.123456789+02:00","mtu":1400}""",
        )
        assertEquals(Instant.parse("2026-01-02T01:04:05.123456789Z"), status.since)
    }
}
