package com.solnetia.app.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Previews the back camera into a surface and reads QR codes from its frames; each newly read text
 * goes to onCode.
 */
class QrCameraScanner(private val context: Context, private val onCode: (String) -> Unit) {
    private val thread = HandlerThread("QrCameraScanner").apply { start() }
    private val handler = Handler(thread.looper)
    private val reader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2)
    private val qrReader = QRCodeReader()
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var lastCode: String? = null

    fun start(surface: Surface) {
        reader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            val plane = image.planes[0]
            val luminance = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
            decode(luminance, plane.rowStride, image.width, image.height)
            image.close()
        }, handler)
        val manager = context.getSystemService(CameraManager::class.java)
        val cameraId = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        } ?: return
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                camera = device
                val targets = listOf(surface, reader.surface)
                device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        session = s
                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        targets.forEach { request.addTarget(it) }
                        s.setRepeatingRequest(request.build(), null, handler)
                    }

                    override fun onConfigureFailed(s: CameraCaptureSession) = Unit
                }, handler)
            }

            override fun onDisconnected(device: CameraDevice) = device.close()

            override fun onError(device: CameraDevice, error: Int) = device.close()
        }, handler)
    }

    /** Reads a QR code from one frame's luminance plane (rowStride bytes a row). */
    internal fun decode(luminance: ByteArray, rowStride: Int, width: Int, height: Int) {
        val source = PlanarYUVLuminanceSource(luminance, rowStride, height, 0, 0, width, height, false)
        val text = try {
            qrReader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: Exception) {
            return
        } finally {
            qrReader.reset()
        }
        if (text != lastCode) {
            lastCode = text
            onCode(text)
        }
    }

    fun stop() {
        handler.post {
            session?.close()
            session = null
            camera?.close()
            camera = null
            reader.close()
        }
        thread.quitSafely()
    }
}
