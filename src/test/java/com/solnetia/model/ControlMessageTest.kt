/*
 * Round-trips each ControlMessage subtype through the default kotlinx Json. The tests check the
 * "type" discriminator that each subtype writes and which fields may be omitted. They also check
 * that a missing required field or an unknown type throws SerializationException, and they check
 * DiscoveredDesktop's JSON form alongside.
 */
package com.solnetia.model

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class ControlMessageTest {
    @Test
    fun eachKindEncodesItsTypeAndDecodesBack() {
        // The keys are the discriminator values that each subtype must write.
        val messages = mapOf(
            "audio" to AudioControlMessage(channels = 2, bitrate = 128000),
            "camera" to CameraControlMessage(facing = "front", torch = true),
            "ping" to PingMessage(seq = 1, timestamp = 5),
            "pong" to PongMessage(seq = 1, timestamp = 5),
            "stats" to StatsControlMessage(rtt_ms = 12.5, battery = 80),
            "video" to VideoControlMessage(w = 1920, h = 1080, fps = 30),
        )
        for ((type, message) in messages) {
            // Encoding through the ControlMessage type is what adds the "type" field; encoding as
            // the concrete class would leave it out.
            val text = Json.encodeToString<ControlMessage>(message)
            assertEquals(type, Json.parseToJsonElement(text).jsonObject["type"]!!.jsonPrimitive.content)
            assertEquals(message, Json.decodeFromString<ControlMessage>(text))
        }
    }

    @Test
    fun omittedOptionalFieldsTakeTheirDefaults() {
        // Every CameraControlMessage field has a default, so the bare discriminator decodes to
        // CameraControlMessage().
        assertEquals(CameraControlMessage(), Json.decodeFromString<ControlMessage>("""{"type":"camera"}"""))
        assertEquals(PongMessage(seq = 3), Json.decodeFromString<ControlMessage>("""{"type":"pong","seq":3}"""))
        assertEquals(
            StatsControlMessage(battery = 40),
            Json.decodeFromString<ControlMessage>("""{"type":"stats","battery":40}"""),
        )
        // The constructor takes name, hostname, ipAddress, port, fingerprint and version in that
        // order, matching the JSON keys below.
        val desktop = DiscoveredDesktop("Desk", "desk.local", "127.0.0.1", 8443, "fp", "1.0")
        val text = """{"name":"Desk","hostname":"desk.local","ipAddress":"127.0.0.1","port":8443,"fingerprint":"fp","version":"1.0"}"""
        assertEquals(desktop, Json.decodeFromString<DiscoveredDesktop>(text))
        assertFalse(Json.encodeToString(desktop).contains("isReady"))
    }

    @Test
    fun requiredFieldsMustBePresent() {
        assertThrows(SerializationException::class.java) {
            // A video message without fps fails, so fps has no default; the same holds for battery
            // in stats below.
            Json.decodeFromString<ControlMessage>("""{"type":"video","w":1280,"h":720}""")
        }
        assertThrows(SerializationException::class.java) {
            Json.decodeFromString<ControlMessage>("""{"type":"stats","rtt_ms":3.0}""")
        }
        assertThrows(SerializationException::class.java) {
            Json.decodeFromString<ControlMessage>("""{"type":"unknown"}""")
        }
    }
}
