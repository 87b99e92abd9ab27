/*
 * Stops the held QR scanner when a Compose disposable effect leaves composition.
 */
package com.solnetia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.solnetia.app.camera.QrCameraScanner

class ScanScreenDisposable(val scanner: QrCameraScanner) : DisposableEffectResult {
    override fun dispose() = scanner.stop()
}
