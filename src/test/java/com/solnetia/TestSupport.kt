package com.solnetia

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Waits up to ten seconds for the condition, failing the test when it never holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "never happened: $what" }
        Thread.sleep(20)
    }
}

/** A back camera "0" and a front camera "1". */
fun addCameras() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(manager).addCamera("$id", characteristics)
    }
}

/** A microphone that gives a full buffer of 1s every 10 ms. */
fun feedMicrophone() = ShadowAudioRecord.setSourceProvider {
    object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(10)
            data.fill(1, offset, offset + size)
            return size
        }
    }
}

/** Keeps each repeating request with the id of the camera it was set on. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class RecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        requests += session.device.id to request
        return super.setRepeatingRequest(request, callback, handler)
    }

    companion object {
        val requests = CopyOnWriteArrayList<Pair<String, CaptureRequest>>()
    }
}
