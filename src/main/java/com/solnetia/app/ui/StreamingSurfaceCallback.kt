package com.solnetia.app.ui

import android.view.SurfaceHolder
import com.solnetia.app.camera.CameraSurfaceHolder

class StreamingSurfaceCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        CameraSurfaceHolder.surfaceFlow.value = holder.surface
    }

    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, h2: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Publishes null so collectors of surfaceFlow see the surface is no longer valid.
        CameraSurfaceHolder.surfaceFlow.value = null
    }
}
