/*
 * Runs a foreground service that streams the phone's camera and microphone to a desktop host. A
 * start intent posts the ongoing notification, takes wake and Wi-Fi locks, and then works on an IO
 * coroutine: it opens one UDP socket, registers a WHIP session, starts the audio recorder and
 * follows the preview-surface flow and the shared app state. Audio datagrams go to port 8444 and
 * H.264 NAL data to port 8445, both sent from that one socket to the same host. stopStreaming
 * undoes all of this, and it runs on a stop intent, on a failed start and in onDestroy.
 */
package com.solnetia.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.solnetia.app.audio.LowLatencyAudioRecorder
import com.solnetia.app.camera.Camera2EncoderBridge
import com.solnetia.app.camera.CameraSurfaceHolder
import com.solnetia.net.WhipClient
import com.solnetia.state.MobileAppState
import com.solnetia.state.MobileStateManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * START_NOT_STICKY in onStartCommand means the system does not recreate this service after killing
 * it, so streaming only resumes on a new start intent.
 */
class LumenStreamingService : Service() {

    companion object {
        const val CHANNEL_ID = "lumen_streaming_channel"
        const val ACTION_START_STREAM = "com.solnetia.app.START_STREAM"
        const val ACTION_STOP_STREAM = "com.solnetia.app.STOP_STREAM"
        const val EXTRA_HOST = "com.solnetia.app.EXTRA_HOST"
        const val EXTRA_PORT = "com.solnetia.app.EXTRA_PORT"
        const val NOTIFICATION_ID = 1001
    }

    private val serviceScope = CoroutineScope(Dispatchers.IO)
    private val whipClient = WhipClient()

    private var udpSocket: DatagramSocket? = null
    private var encoderBridge: Camera2EncoderBridge? = null
    private var audioRecorder: LowLatencyAudioRecorder? = null
    /**
     * Both locks are created and acquired in startStreaming and released only in stopStreaming.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    
    /**
     * Set from the WHIP answer and read by stopStreaming, which sends a DELETE for it and then
     * clears it.
     */
    private var sessionLocation: String? = null

    /**
     * The video callback reads this field each time it sends, while audio captures the host once
     * at start; startStreaming assigns it first so both paths target the same host.
     */
    private var targetIpAddr: String = "192.168.1.14"
    /**
     * Starts as the back camera; the state collector flips it and restarts the bridge when the
     * requested facing differs.
     */
    private var currentFacingFront = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action does nothing and is not treated as an error.
        when (intent?.action) {
            ACTION_START_STREAM -> {
                val host = intent.getStringExtra(EXTRA_HOST) ?: "192.168.1.14"
                val port = intent.getIntExtra(EXTRA_PORT, 8443)
                startStreaming(host, port)
            }
            ACTION_STOP_STREAM -> {
                stopStreaming()
            }
        }
        return START_NOT_STICKY
    }

    private fun startStreaming(host: String, port: Int) {
        // Video frames are sent to the same host as audio
        targetIpAddr = host

        // 1. Build Persistent Alert Notification
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Lumen Live")
            .setContentText("Streaming camera and mic to desktop")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // 2. Acquire Wake & Wi-Fi locks for continuous low latency streaming
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Lumen::StreamingWakeLock")
        wakeLock?.acquire() // held until the stream stops

        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "Lumen::LowLatencyWifiLock")
        } else {
            wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Lumen::LowLatencyWifiLock")
        }
        wifiLock?.acquire()

        serviceScope.launch {
            try {
                val udpAddress = InetAddress.getByName(host)
                val socket = DatagramSocket()
                udpSocket = socket

                // 3. Perform WHIP handshake with the desktop host
                val baseUrl = "http://$host:$port"
                // Minimal offer with one video line (payload 96) and one audio line (payload 111),
                // using the current time in the origin line.
                val sdpOffer = "v=0\r\n" +
                        "o=- ${System.currentTimeMillis()} 2 IN IP4 0.0.0.0\r\n" +
                        "s=Lumen\r\n" +
                        "t=0 0\r\n" +
                        "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" +
                        "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"

                val whipResult = whipClient.createWhipSession(baseUrl, sdpOffer)
                whipResult.onSuccess { (location, _) ->
                    // The desktop may answer with a location relative to the base URL.
                    sessionLocation = URI(baseUrl).resolve(location).toString()
                }

                // 4. Start Low-Latency Audio Recorder
                audioRecorder = LowLatencyAudioRecorder(48000, true) { data, channels, ts ->
                    try {
                        // Each recorder callback becomes exactly one datagram holding the raw
                        // bytes; the channel count and timestamp are not sent, and send failures
                        // drop the packet silently.
                        val packet = DatagramPacket(data, data.size, udpAddress, 8444)
                        socket.send(packet)
                    } catch (e: Exception) {}
                }
                audioRecorder?.start()

                // 5. Start Camera/H264 Encoder Bridge
                // Restart the bridge whenever a new preview surface is bound
                serviceScope.launch {
                    // This runs in its own child coroutine, so collecting surfaces does not block
                    // the state collector below.
                    CameraSurfaceHolder.surfaceFlow.collect { surf ->
                        if (surf != null) {
                            restartCameraBridge()
                        }
                    }
                }

                // Monitor Torch / Mute / Facing state changes from Shared state machine
                MobileStateManager.state.collect { state ->
                    if (state is MobileAppState.Streaming) {
                        // Dynamically update torch
                        encoderBridge?.setTorch(state.isTorchOn)
                        // Dynamically update mute
                        audioRecorder?.setMuted(state.isMuted)

                        // Check facing swap request
                        val targetFront = state.facing == "front"
                        // Only an actual change of facing restarts the bridge, so repeated
                        // Streaming states with the same facing keep the running camera. Any value
                        // other than "front" means the back camera.
                        if (targetFront != currentFacingFront) {
                            currentFacingFront = targetFront
                            restartCameraBridge()
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Nothing streams: leave the foreground and free the locks (skipped once stopped)
                withContext(Dispatchers.Main) { stopStreaming() }
            }
        }
    }

    /**
     * Surface changes and facing changes both call this from IO coroutines that may run on
     * different threads, so locking keeps the stop-then-start pair from interleaving.
     */
    @Synchronized
    private fun restartCameraBridge() {
        encoderBridge?.stop()
        startCameraBridge()
    }

    private fun startCameraBridge() {
        // The bridge always binds whatever surface the flow holds at this moment, which may be
        // newer than the one that triggered the restart.
        val bridge = Camera2EncoderBridge(
            context = applicationContext,
            previewSurface = CameraSurfaceHolder.surfaceFlow.value,
            width = 1920,
            height = 1080,
            fps = 30,
            bitrate = 6_000_000, // 6 Mbps
            isFrontCamera = currentFacingFront,
            onH264NALU = { data, isKeyframe, ptsUs ->
                try {
                    // Send the NAL bytes in datagrams of at most the largest UDP payload
                    val address = InetAddress.getByName(targetIpAddr)
                    // Example: a 150000-byte NAL gives offsets 0, 65507 and 131014, and the
                    // lengths sent are 65507, 65507 and 18986. If udpSocket is null, the chunks
                    // are skipped.
                    for (offset in data.indices step 65507) {
                        val packet = DatagramPacket(data, offset, minOf(65507, data.size - offset), address, 8445)
                        udpSocket?.send(packet)
                    }
                } catch (e: Exception) {}
            }
        )
        bridge.start()
        // Assigned only after start succeeds, so a start that throws leaves the previous, already
        // stopped reference in place.
        encoderBridge = bridge
    }

    private fun stopStreaming() {
        // The encoder and recorder stop before the socket closes, so the producers stop feeding
        // datagrams first.
        encoderBridge?.stop()
        encoderBridge = null
        audioRecorder?.stop()
        audioRecorder = null

        udpSocket?.close()
        udpSocket = null

        // Not on serviceScope: it is cancelled below, before the request could leave.
        sessionLocation?.let { loc ->
            CoroutineScope(Dispatchers.IO).launch {
                whipClient.deleteWhipSession(loc)
            }
        }
        sessionLocation = null

        // Checking isHeld before release covers a second call, for example onDestroy after a stop
        // intent, when the lock is no longer held.
        if (wifiLock?.isHeld == true) {
            wifiLock?.release()
        }
        wifiLock = null

        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        wakeLock = null

        // Once cancelled, this scope does not run new coroutines, so the collectors stop and later
        // launches on it do nothing.
        serviceScope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The channel is created in onCreate, so it already exists before startStreaming posts the
     * notification; creating an existing channel again has no effect.
     */
    private fun createNotificationChannel() {
        val name = "Lumen Streaming Service"
        val descriptionText = "Shows live status while phone is streaming video and audio"
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Returns null, so the service cannot be bound and is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Calls stopStreaming so the locks, socket and WHIP session are released even when the system
     * destroys the service without a stop intent.
     */
    override fun onDestroy() {
        stopStreaming()
        super.onDestroy()
    }
}
