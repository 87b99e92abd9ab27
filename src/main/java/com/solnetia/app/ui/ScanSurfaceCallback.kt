/*
 * Ties a QR camera scanner's lifetime to a surface: creating the surface starts a new scanner on
 * it, and destroying the surface stops that scanner, which is found through the view's tag.
 */
package com.solnetia.app.ui

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.solnetia.app.camera.QrCameraScanner

class ScanSurfaceCallback(
    private val ctx: Context,
    private val surfaceView: SurfaceView,
    private val onCodeSubmitted: (String) -> Unit,
) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A fresh scanner is built each time the surface is created, and it replaces any earlier
        // tag.
        val scanner = QrCameraScanner(ctx, onCodeSubmitted)
        scanner.start(holder.surface)
        // Keep the scanner on the view so surfaceDestroyed can stop it
        surfaceView.tag = scanner
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        (surfaceView.tag as? QrCameraScanner)?.stop()
    }
}
