/*
 * Publishes the view's surface into the shared CameraSurfaceHolder.surfaceFlow while the surface
 * exists, and sets it back to null when it is destroyed.
 */
package com.solnetia.app.ui

import android.view.SurfaceHolder
import com.solnetia.app.camera.CameraSurfaceHolder

class StreamingSurfaceCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        CameraSurfaceHolder.surfaceFlow.value = holder.surface
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        CameraSurfaceHolder.surfaceFlow.value = null
    }
}
