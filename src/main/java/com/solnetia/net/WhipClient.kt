/*
 * Wraps a shared Ktor HttpClient to talk to a desktop server over HTTP: a JSON pairing call, then
 * an SDP offer/answer exchange that returns a session URL, which the trickle-ICE PATCH and
 * teardown DELETE then target. So createWhipSession must succeed before the other two session
 * calls have a URL to use. Every method runs inside runCatching, so both transport errors and
 * non-2xx statuses come back as a failed Result instead of throwing.
 */
package com.solnetia.net

import com.solnetia.model.PairingRequest
import com.solnetia.model.PairingResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Client responsible for negotiating WHIP sessions with the desktop server.
 */
class WhipClient(
    private val client: HttpClient = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                // Lets PairingResponse decode even when the server sends fields the model lacks,
                // where decoding would otherwise throw.
                ignoreUnknownKeys = true
                prettyPrint = true
            })
        }
    }
) {
    /**
     * Pairs with the desktop.
     * [POST /pair] with the pairing request as JSON.
     */
    suspend fun pairWithDesktop(baseUrl: String, request: PairingRequest): Result<PairingResponse> = runCatching {
        val response = client.post("$baseUrl/pair") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) {
            response.body<PairingResponse>()
        } else {
            // Thrown inside runCatching, so it becomes Result.failure, with a message such as
            // "Pairing failed: 401 Unauthorized".
            throw Exception("Pairing failed: ${response.status}")
        }
    }

    /**
     * WHIP session negotiation (SDP exchange).
     * [POST /whip/session] with SDP Offer -> Returns Location URI & SDP Answer.
     */
    suspend fun createWhipSession(baseUrl: String, sdpOffer: String): Result<Pair<String, String>> = runCatching {
        val response = client.post("$baseUrl/whip/session") {
            header(HttpHeaders.ContentType, "application/sdp")
            setBody(sdpOffer)
        }
        
        if (response.status.isSuccess()) {
            // The Location header is returned as sent, without resolving it against baseUrl, and a
            // fixed path is used when the header is absent.
            val locationUri = response.headers[HttpHeaders.Location] ?: "/whip/session/active"
            // The answer is read as raw text because the body is SDP, not JSON.
            val sdpAnswer = response.bodyAsText()
            locationUri to sdpAnswer
        } else {
            throw Exception("WHIP session rejected: ${response.status}")
        }
    }

    /**
     * Trickle ICE support.
     * [PATCH sessionUrl] to transmit a local ICE candidate update.
     */
    suspend fun sendIceCandidate(sessionUrl: String, candidateSdp: String): Result<Unit> = runCatching {
        val response = client.patch(sessionUrl) {
            header(HttpHeaders.ContentType, "application/trickle-ice-sdpfrag")
            setBody(candidateSdp)
        }
        // Any response body is ignored, so only the status decides the outcome.
        if (!response.status.isSuccess()) {
            throw Exception("Trickle ICE candidate rejected: ${response.status}")
        }
    }

    /**
     * Tear down the WHIP session.
     * [DELETE sessionUrl]
     */
    suspend fun deleteWhipSession(sessionUrl: String): Result<Unit> = runCatching {
        // Sends no body, so only the session URL identifies what to tear down.
        val response = client.delete(sessionUrl)
        if (!response.status.isSuccess()) {
            throw Exception("WHIP session teardown failed: ${response.status}")
        }
    }
}
