/*
 * Tests WhipClient against a StandInDesktop on loopback port 8443. Every client call returns a
 * Result, which is unwrapped with getOrThrow or checked with isSuccess, and the desktop's request
 * log confirms what reached it.
 */
package com.solnetia.net

import com.solnetia.desktop.StandInDesktop
import com.solnetia.model.PairingRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhipClientTest {
    private val desktop = StandInDesktop()
    private val baseUrl = "http://127.0.0.1:8443"
    private val client = WhipClient()

    @After
    fun stop() = desktop.stop()

    @Test
    fun pairingIsAcceptedOnlyWithTheDesktopsFingerprint() = runBlocking {
        val request = PairingRequest("code", "device-1", "Phone", "android", desktop.desktop.fingerprint)
        assertTrue(client.pairWithDesktop(baseUrl, request).getOrThrow().success)
        // A wrong fingerprint still yields a successful Result, because the desktop answers 200
        // and the refusal sits in success and message.
        val refused = client.pairWithDesktop(baseUrl, request.copy(fingerprint = "other")).getOrThrow()
        assertFalse(refused.success)
        assertTrue(refused.message.contains("Fingerprint"))
    }

    @Test
    fun sessionIsCreatedTrickledAndDeleted() = runBlocking {
        val offer = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
        // The Location header comes back as a path, so later calls join it to baseUrl.
        val (location, answer) = client.createWhipSession(baseUrl, offer).getOrThrow()
        assertEquals("/whip/session/1", location)
        // The answer must keep one m= line per offered line, in the order of the offer.
        assertEquals(
            listOf("m=video 9 UDP/TLS/RTP/SAVPF 96", "m=audio 9 UDP/TLS/RTP/SAVPF 111"),
            answer.lines().map { it.trim() }.filter { it.startsWith("m=") },
        )
        assertTrue(client.sendIceCandidate(baseUrl + location, "a=candidate:1 1 UDP 1 127.0.0.1 9 typ host").isSuccess)
        assertTrue(client.deleteWhipSession(baseUrl + location).isSuccess)
        // After DELETE the session is gone, so both the trickle PATCH and a second DELETE get 404,
        // and the client turns that into a failed Result.
        assertFalse(client.sendIceCandidate(baseUrl + location, "a=end-of-candidates").isSuccess)
        assertFalse(client.deleteWhipSession(baseUrl + location).isSuccess)
        assertEquals("DELETE /whip/session/1 404", desktop.requests.last())
    }
}
