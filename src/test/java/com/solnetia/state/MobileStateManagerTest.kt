/*
 * MobileStateManager is one shared object, so each test first calls startStreaming to get a known
 * state instead of relying on test order. The tests cover how the settings overlay remembers and
 * restores the state it covers, and they check that streaming updates are dropped in other states.
 */
package com.solnetia.state

import com.solnetia.model.DiscoveredDesktop
import org.junit.Assert.assertEquals
import org.junit.Test

class MobileStateManagerTest {
    private val desktop = DiscoveredDesktop("Desk", "desk.local", "127.0.0.1", 8443, "fp", "1.0")

    @Test
    fun closeSettingsReturnsToTheCoveredStateOrFinding() {
        MobileStateManager.startStreaming(desktop, "http://127.0.0.1:8443")
        val streaming = MobileStateManager.state.value
        MobileStateManager.openSettings()
        // A second openSettings must not replace the remembered state with the settings state
        // itself, and the second close must leave the state unchanged.
        MobileStateManager.openSettings()
        MobileStateManager.closeSettings()
        MobileStateManager.closeSettings()
        assertEquals(streaming, MobileStateManager.state.value)

        MobileStateManager.navigateToScan()
        // After navigateToScan, closing settings lands on FindingComputer.
        MobileStateManager.closeSettings()
        assertEquals(MobileAppState.FindingComputer, MobileStateManager.state.value)
    }

    @Test
    fun streamingUpdatesApplyOnlyWhileStreaming() {
        MobileStateManager.startStreaming(desktop, "http://127.0.0.1:8443")
        MobileStateManager.updateStreamingState { it.copy(isMuted = true) }
        assertEquals(true, (MobileStateManager.state.value as MobileAppState.Streaming).isMuted)

        MobileStateManager.openSettings()
        val covered = MobileStateManager.state.value
        // While settings cover the stream, the update is ignored and the state stays as it was.
        MobileStateManager.updateStreamingState { it.copy(isTorchOn = true) }
        assertEquals(covered, MobileStateManager.state.value)

        MobileStateManager.navigateToPermissions(desktop)
        // Outside Streaming, the update is dropped, and the permission state keeps its desktop.
        MobileStateManager.updateStreamingState { it.copy(isTorchOn = true) }
        assertEquals(MobileAppState.RequestingPermissions(desktop), MobileStateManager.state.value)
    }
}
