package com.solnetia.app.camera

import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The preview surface the Streaming screen shows, handed to the streaming service; null while none.
 */
object CameraSurfaceHolder {
    val surfaceFlow = MutableStateFlow<Surface?>(null)
}
