/*
 * Holds the app's current screen state in one process-wide flow that observers collect read-only.
 * Each navigation call replaces the value outright, while the settings and stream-update calls
 * read the current value first and act on its type.
 */
package com.solnetia.state

import com.solnetia.model.DiscoveredDesktop
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MobileStateManager {
    private val _state = MutableStateFlow<MobileAppState>(MobileAppState.FindingComputer)
    val state: StateFlow<MobileAppState> = _state.asStateFlow()

    fun navigateToFinding() {
        _state.value = MobileAppState.FindingComputer
    }

    fun navigateToScan() {
        _state.value = MobileAppState.ScanningQr
    }

    fun navigateToPermissions(desktop: DiscoveredDesktop) {
        _state.value = MobileAppState.RequestingPermissions(desktop)
    }

    fun startStreaming(desktop: DiscoveredDesktop, sessionUrl: String) {
        _state.value = MobileAppState.Streaming(
            desktop = desktop,
            sessionUrl = sessionUrl
        )
    }

    fun openSettings() {
        val current = _state.value
        // Calling this while already in Settings nests it, so closing once returns to the inner
        // Settings rather than the screen before it.
        _state.value = MobileAppState.Settings(previousState = current)
    }

    fun closeSettings() {
        val current = _state.value
        if (current is MobileAppState.Settings) {
            _state.value = current.previousState
        } else {
            _state.value = MobileAppState.FindingComputer
        }
    }

    fun updateStreamingState(transform: (MobileAppState.Streaming) -> MobileAppState.Streaming) {
        val current = _state.value
        // Outside Streaming the transform is never run, so updates that arrive after the stream
        // ends are dropped.
        if (current is MobileAppState.Streaming) {
            _state.value = transform(current)
        }
    }
}
