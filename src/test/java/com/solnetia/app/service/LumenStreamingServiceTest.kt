package com.solnetia.app.service

import android.app.NotificationManager
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CaptureRequest
import android.net.wifi.WifiManager
import android.view.Surface
import com.solnetia.RecordingCaptureSession
import com.solnetia.addCameras
import com.solnetia.app.camera.Camera2EncoderBridge
import com.solnetia.app.camera.CameraSurfaceHolder
import com.solnetia.desktop.StandInDesktop
import com.solnetia.feedMicrophone
import com.solnetia.state.MobileStateManager
import com.solnetia.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCaptureSession::class])
class LumenStreamingServiceTest {
    private val desktop = StandInDesktop()
    private val context = RuntimeEnvironment.getApplication()
    private val wifiManager = context.getSystemService(WifiManager::class.java)
    /**
     * The controller is built with the start intent here, but create and startCommand run only in
     * start(), once the desktop and the shared state are ready.
     */
    private val service = Robolectric.buildService(LumenStreamingService::class.java, command(LumenStreamingService.ACTION_START_STREAM))

    /**
     * Every command carries the host and port, including the stop command.
     */
    private fun command(action: String) = Intent(action)
        .putExtra(LumenStreamingService.EXTRA_HOST, "127.0.0.1")
        .putExtra(LumenStreamingService.EXTRA_PORT, 8443)

    @Before
    fun start() {
        addCameras()
        feedMicrophone()
        // The recorded requests are reached through the class, not a test instance, so they carry
        // over between tests unless they are cleared.
        RecordingCaptureSession.requests.clear()
        // The streaming state must be set first, because updateStreamingState, used by the control
        // test, changes nothing unless the state is Streaming.
        MobileStateManager.startStreaming(desktop.desktop, "http://127.0.0.1:8443")
        service.create().startCommand(0, 1)
        waitUntil("audio reaches the desktop") { desktop.audio.datagrams.get() > 3 }
    }

    @After
    fun stop() {
        service.destroy()
        // Without this reset, the next test would start with a surface already published, and its
        // check that camera "0" has no request yet would fail.
        CameraSurfaceHolder.surfaceFlow.value = null
        desktop.stop()
    }

    private fun lastRequest(camera: String) = RecordingCaptureSession.requests.lastOrNull { it.first == camera }?.second

    @Test
    fun startCreatesTheSessionAndStreamsInTheForeground() {
        assertTrue("POST /whip/session 201" in desktop.requests)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertNotNull(context.getSystemService(NotificationManager::class.java).getNotificationChannel(LumenStreamingService.CHANNEL_ID))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(1, shadowOf(wifiManager).activeLockCount)
        // While unmuted, the newest audio datagram must be all ones; the control test expects all
        // zeros once muted.
        assertTrue(desktop.audio.last.all { it == 1.toByte() })

        assertEquals(null, lastRequest("0"))
        // Publishing a surface is what starts the back camera, id "0"; no request for it exists
        // before this.
        CameraSurfaceHolder.surfaceFlow.value = Surface(SurfaceTexture(0))
        waitUntil("the back camera streams") { lastRequest("0") != null }
    }

    @Test
    fun liveControlsReachTheCameraAndTheMicrophone() {
        CameraSurfaceHolder.surfaceFlow.value = Surface(SurfaceTexture(0))
        waitUntil("the back camera streams") { lastRequest("0") != null }
        assertEquals(CaptureRequest.FLASH_MODE_OFF, lastRequest("0")!!.get(CaptureRequest.FLASH_MODE))

        // Torch and mute change in one state update; the service applies them asynchronously, so
        // the checks wait instead of asserting at once.
        MobileStateManager.updateStreamingState { it.copy(isTorchOn = true, isMuted = true) }
        waitUntil("the torch turns on") { lastRequest("0")!!.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH }
        waitUntil("silence is sent") { desktop.audio.last.all { it == 0.toByte() } }

        // Switching facing to front must move the stream to camera id "1".
        MobileStateManager.updateStreamingState { it.copy(facing = "front") }
        waitUntil("the front camera streams") { lastRequest("1") != null }
    }

    @Test
    fun aKeyframeLargerThanOneDatagramReachesTheDesktopWhole() {
        CameraSurfaceHolder.surfaceFlow.value = Surface(SurfaceTexture(0))
        waitUntil("the back camera streams") { lastRequest("0") != null }
        // Reads the private encoderBridge field and its onH264NALU callback by reflection, so
        // renaming either field breaks this test.
        val bridge = LumenStreamingService::class.java.getDeclaredField("encoderBridge").apply { isAccessible = true }.get(service.get())
        @Suppress("UNCHECKED_CAST")
        val encoderOutput = Camera2EncoderBridge::class.java.getDeclaredField("onH264NALU")
            .apply { isAccessible = true }.get(bridge) as (ByteArray, Boolean, Long) -> Unit
        // A 100,000-byte keyframe is larger than one UDP datagram can carry, so it must arrive in
        // several pieces. The wait passes only if the video byte count reaches exactly 100,000, so
        // any bytes added per fragment, or any other video datagram counted, would make it time
        // out.
        encoderOutput(ByteArray(100_000) { 7 }, true, 0)
        waitUntil("the whole keyframe arrives") { desktop.video.bytes.get() == 100_000L }
    }

    @Test
    fun stopDeletesTheSessionAndReleasesEverything() {
        // Stop is delivered straight to onStartCommand on the running service with a new start id,
        // as a second startService would.
        service.get().onStartCommand(command(LumenStreamingService.ACTION_STOP_STREAM), 0, 2)
        // The session is number 1 because each test gets a fresh desktop whose session counter
        // starts at 1.
        waitUntil("the desktop gets DELETE") { "DELETE /whip/session/1 200" in desktop.requests }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, shadowOf(wifiManager).activeLockCount)
        // The service must both leave the foreground and stop itself.
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
