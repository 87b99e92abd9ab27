// Stand-in for the desktop program that the phone streams to, which is not rebuilt here. It answers
// pairing and WHIP over HTTP, counts the audio and video datagrams that reach it, and announces
// itself for discovery. Run alone: main(bind address, HTTP port, announce address).
package com.solnetia.desktop

import com.solnetia.model.DiscoveredDesktop
import com.solnetia.model.PairingRequest
import com.solnetia.model.PairingResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json

class StandInDesktop(bindAddress: String = "127.0.0.1", port: Int = 8443) {
    val desktop = DiscoveredDesktop(
        name = "Stand-in desktop",
        hostname = InetAddress.getLocalHost().hostName,
        ipAddress = bindAddress,
        port = port,
        fingerprint = "stand-in-" + Integer.toHexString(System.identityHashCode(this)),
        version = "0.1.0",
    )
    /** Each request as "METHOD path status", in the order they came. */
    val requests = CopyOnWriteArrayList<String>()
    val audio = Counter()
    val video = Counter()
    private val sessions = ConcurrentHashMap<String, String>()
    private val nextSession = AtomicInteger(1)
    private val server = HttpServer.create(InetSocketAddress(bindAddress, port), 0)
    private val udpSockets = listOf(8444 to audio, 8445 to video).map { (udpPort, counter) ->
        val socket = DatagramSocket(InetSocketAddress(bindAddress, udpPort))
        Thread {
            val packet = DatagramPacket(ByteArray(65536), 65536)
            while (!socket.isClosed) {
                runCatching { socket.receive(packet) }.onSuccess { counter.add(packet.data.copyOf(packet.length)) }
            }
        }.apply { isDaemon = true; start() }
        socket
    }

    class Counter {
        val datagrams = AtomicLong()
        val bytes = AtomicLong()
        @Volatile var last = ByteArray(0)
        fun add(data: ByteArray) {
            last = data
            datagrams.incrementAndGet()
            bytes.addAndGet(data.size.toLong())
        }
        override fun toString() = "${datagrams.get()} datagrams, ${bytes.get()} bytes"
    }

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        val session = path.removePrefix("/whip/session/").takeIf { it != path }
        val (status, answer) = when {
            exchange.requestMethod == "POST" && path == "/pair" -> {
                val request = Json.decodeFromString<PairingRequest>(body)
                val response = if (request.fingerprint == desktop.fingerprint) {
                    PairingResponse(true, "Paired ${request.device_name} with ${desktop.name}")
                } else {
                    PairingResponse(false, "Fingerprint does not match ${desktop.name}")
                }
                exchange.responseHeaders.add("Content-Type", "application/json")
                200 to Json.encodeToString(response)
            }
            exchange.requestMethod == "POST" && path == "/whip/session" -> {
                val id = nextSession.getAndIncrement().toString()
                sessions[id] = body
                exchange.responseHeaders.add("Location", "/whip/session/$id")
                exchange.responseHeaders.add("Content-Type", "application/sdp")
                val media = body.lines().filter { it.startsWith("m=") }.joinToString("") { "$it\r\nc=IN IP4 ${desktop.ipAddress}\r\n" }
                201 to "v=0\r\no=- $id 1 IN IP4 ${desktop.ipAddress}\r\ns=-\r\nt=0 0\r\n$media"
            }
            session == null || !sessions.containsKey(session) -> 404 to ""
            exchange.requestMethod == "PATCH" -> 204 to ""
            exchange.requestMethod == "DELETE" -> {
                sessions.remove(session)
                200 to ""
            }
            else -> 405 to ""
        }
        requests += "${exchange.requestMethod} $path $status"
        println(requests.last())
        val bytes = answer.encodeToByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Sends this desktop's DiscoveredDesktop as JSON to UDP 8446 on the given address. */
    fun announce(address: String) {
        val data = Json.encodeToString(desktop).encodeToByteArray()
        DatagramSocket().use { it.send(DatagramPacket(data, data.size, InetAddress.getByName(address), 8446)) }
    }

    fun stop() {
        server.stop(0)
        udpSockets.forEach { it.close() }
    }
}

fun main(args: Array<String>) {
    val desktop = StandInDesktop(args.getOrElse(0) { "127.0.0.1" }, args.getOrNull(1)?.toInt() ?: 8443)
    println("Listening: ${Json.encodeToString(desktop.desktop)}")
    while (true) {
        desktop.announce(args.getOrElse(2) { "127.0.0.1" })
        println("audio ${desktop.audio}; video ${desktop.video}")
        Thread.sleep(1000)
    }
}
