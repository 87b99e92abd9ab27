package com.solnetia.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solnetia.addCameras
import com.solnetia.app.camera.QrCameraScanner
import com.solnetia.app.service.LumenStreamingService
import com.solnetia.desktop.StandInDesktop
import com.solnetia.state.MobileAppState
import com.solnetia.state.MobileStateManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val desktop = StandInDesktop()

    @After
    fun stop() {
        desktop.stop()
        MobileStateManager.navigateToFinding()
    }

    private fun waitFor(state: MobileAppState) = rule.waitUntil(10_000) { MobileStateManager.state.value == state }

    private fun send(text: String) = DatagramSocket().use {
        it.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getLoopbackAddress(), 8446))
    }

    /** Starts the camera on the Scan screen's surface and gives it one frame holding the code. */
    private fun scan(code: String) {
        val view = findSurfaceView(rule.activity.window.decorView)
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = Surface(SurfaceTexture(0))
        }
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400)
        val frame = ByteArray(400 * 400) { if (matrix[it % 400, it / 400]) 0 else -1 }
        (view.tag as QrCameraScanner).decode(frame, 400, 400, 400)
    }

    private fun findSurfaceView(view: View): SurfaceView = view as? SurfaceView
        ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { runCatching { findSurfaceView(view.getChildAt(it)) }.getOrNull() }

    @Test
    fun startsOnTheFindingScreen() {
        rule.onNodeWithText("Finding computers").assertExists()
    }

    @Test
    fun announcedDesktopIsListedOnceAndConnects() {
        send("not a desktop")
        send(Json.encodeToString(desktop.desktop))
        desktop.announce("127.0.0.1")
        rule.waitUntil(10_000) { rule.onAllNodesWithText(desktop.desktop.name).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(desktop.desktop.name).assertCountEquals(1)
        rule.onNodeWithText(desktop.desktop.name).performClick()
        waitFor(MobileAppState.RequestingPermissions(desktop.desktop))
    }

    @Test
    fun scannedCodePairsOrShowsTheRefusal() {
        addCameras()
        rule.onNodeWithText("Scan QR code").performClick()
        rule.waitForIdle()
        scan("hello")
        rule.onNodeWithText("This code is not a desktop's pairing code.").assertExists()
        scan(Json.encodeToString(desktop.desktop.copy(fingerprint = "someone else")))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Fingerprint does not match Stand-in desktop").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(MobileAppState.ScanningQr, MobileStateManager.state.value)

        scan(Json.encodeToString(desktop.desktop))
        waitFor(MobileAppState.RequestingPermissions(desktop.desktop))
    }

    @Test
    fun grantingPermissionsStartsTheStream() {
        MobileStateManager.navigateToPermissions(desktop.desktop)
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        val request = activity.lastRequestedPermission
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        rule.waitForIdle()
        assertEquals(MobileAppState.RequestingPermissions(desktop.desktop), MobileStateManager.state.value)

        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("Allow").performClick()
        rule.onNodeWithText("Stop").assertExists()
        val intent = shadowOf(rule.activity.application).nextStartedService
        assertEquals(LumenStreamingService.ACTION_START_STREAM, intent.action)
        assertEquals("127.0.0.1", intent.getStringExtra(LumenStreamingService.EXTRA_HOST))
        assertEquals(8443, intent.getIntExtra(LumenStreamingService.EXTRA_PORT, 0))
    }

    @Test
    fun streamingControlsChangeTheState() {
        MobileStateManager.startStreaming(desktop.desktop, "http://127.0.0.1:8443")
        rule.onNodeWithText("Torch").performClick()
        rule.onNodeWithText("Mute").performClick()
        rule.onNodeWithText("Flip: rear").performClick()
        rule.onNodeWithText("Flip: front").assertExists()
        val state = MobileStateManager.state.value as MobileAppState.Streaming
        assertEquals(listOf(true, true, "front"), listOf(state.isTorchOn, state.isMuted, state.facing))

        rule.onNodeWithText("Stop").performClick()
        assertEquals(LumenStreamingService.ACTION_STOP_STREAM, shadowOf(rule.activity.application).nextStartedService.action)
        rule.onNodeWithText("Finding computers").assertExists()
    }

    @Test
    fun settingsOpenAndBackReturns() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Stereo").performScrollTo().performClick()
        rule.onNodeWithText("Two channels", substring = true).assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Finding computers").assertExists()
    }
}
