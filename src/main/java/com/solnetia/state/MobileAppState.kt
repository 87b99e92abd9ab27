/*
 * Models the mobile app's screens as a closed set of states, each carrying only the data its
 * screen needs, with Streaming holding the live session's camera, audio and device readings.
 */
package com.solnetia.state

import com.solnetia.model.DiscoveredDesktop

sealed interface MobileAppState {
    data object FindingComputer : MobileAppState
    data class RequestingPermissions(val targetDesktop: DiscoveredDesktop) : MobileAppState
    data object ScanningQr : MobileAppState
    data class Streaming(
        val desktop: DiscoveredDesktop,
        val sessionUrl: String,
        val facing: String = "rear",
        val lens: String = "1x",
        val isMuted: Boolean = false,
        val isTorchOn: Boolean = false,
        val isScreenDimmed: Boolean = false,
        val latencyMs: Double = 42.0,
        val batteryPct: Int = 78,
        val thermalStatus: String = "Cool"
    ) : MobileAppState
    /**
     * Any state can be stored here, including another Settings, so nesting has no fixed depth.
     */
    data class Settings(val previousState: MobileAppState) : MobileAppState
}
