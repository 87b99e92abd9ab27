package com.solnetia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.solnetia.app.service.LumenStreamingService
import com.solnetia.app.ui.FindingScreen
import com.solnetia.app.ui.PermissionsScreen
import com.solnetia.app.ui.ScanScreen
import com.solnetia.app.ui.SettingsScreen
import com.solnetia.app.ui.StreamingScreen
import com.solnetia.model.DiscoveredDesktop
import com.solnetia.state.MobileAppState
import com.solnetia.state.MobileStateManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state by MobileStateManager.state.collectAsState()
            when (val current = state) {
                MobileAppState.FindingComputer -> FindingScreen()
                MobileAppState.ScanningQr -> ScanScreen()
                is MobileAppState.RequestingPermissions ->
                    PermissionsScreen(current.targetDesktop) { startStreaming(current.targetDesktop) }
                is MobileAppState.Streaming -> StreamingScreen(current, onStop = ::stopStreaming)
                is MobileAppState.Settings -> SettingsScreen(onBack = MobileStateManager::closeSettings)
            }
        }
    }

    private fun startStreaming(desktop: DiscoveredDesktop) {
        startForegroundService(
            Intent(this, LumenStreamingService::class.java)
                .setAction(LumenStreamingService.ACTION_START_STREAM)
                .putExtra(LumenStreamingService.EXTRA_HOST, desktop.ipAddress)
                .putExtra(LumenStreamingService.EXTRA_PORT, desktop.port)
        )
        MobileStateManager.startStreaming(desktop, "http://${desktop.ipAddress}:${desktop.port}")
    }

    private fun stopStreaming() {
        startService(Intent(this, LumenStreamingService::class.java).setAction(LumenStreamingService.ACTION_STOP_STREAM))
        MobileStateManager.navigateToFinding()
    }
}
