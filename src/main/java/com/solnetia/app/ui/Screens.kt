package com.solnetia.app.ui

import android.Manifest
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.solnetia.app.camera.QrCameraScanner
import com.solnetia.model.DiscoveredDesktop
import com.solnetia.model.PairingRequest
import com.solnetia.net.WhipClient
import com.solnetia.state.MobileAppState
import com.solnetia.state.MobileStateManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** Desktops announce their DiscoveredDesktop as JSON to this UDP port. */
const val DISCOVERY_PORT = 8446

private val json = Json { ignoreUnknownKeys = true }

@Composable
fun FindingScreen() {
    val desktops = remember { mutableStateMapOf<String, DiscoveredDesktop>() }
    DisposableEffect(Unit) {
        val socket = DatagramSocket(null)
        thread(isDaemon = true) {
            // Ends when the socket is closed, or at once if the port can't be had.
            runCatching {
                socket.bind(InetSocketAddress(DISCOVERY_PORT))
                val packet = DatagramPacket(ByteArray(65536), 65536)
                while (true) {
                    socket.receive(packet)
                    runCatching { json.decodeFromString<DiscoveredDesktop>(packet.data.decodeToString(0, packet.length)) }
                        .onSuccess { desktops[it.fingerprint] = it }
                }
            }
        }
        onDispose { socket.close() }
    }
    val items = desktops.values.sortedBy { it.name }
    Screen("Finding computers") {
        Text("Desktops on this network appear below.", color = Color(0xFF6A6A6A), fontSize = 13.sp)
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp)) {
            items(
                count = items.size,
                key = ItemKeyLambda({ (it as DiscoveredDesktop).fingerprint }, items),
                contentType = ItemContentTypeLambda(DefaultItemContentType, items),
            ) { index ->
                val desktop = items[index]
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = ConnectDesktopAction(MobileStateManager::navigateToPermissions, desktop))
                        .padding(vertical = 10.dp),
                ) {
                    Text(desktop.name, color = Color(0xFF0F0F0F), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text(
                        "${desktop.ipAddress} · v${desktop.version} · ${if (desktop.isReady) "Ready" else "Busy"}",
                        color = Color(0xFF6A6A6A),
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                HorizontalDivider(color = Color(0xFFF0F0EE))
            }
        }
        ButtonRow {
            WordButton("Scan QR code", onClick = MobileStateManager::navigateToScan)
            WordButton("Settings", onClick = MobileStateManager::openSettings)
        }
    }
}

@Composable
fun ScanScreen() {
    var message by remember { mutableStateOf<String?>(null) }
    var scanner by remember { mutableStateOf<QrCameraScanner?>(null) }
    val scope = rememberCoroutineScope()
    val whipClient = remember { WhipClient() }
    Screen("Scan QR code") {
        AndroidView(
            factory = { context ->
                SurfaceView(context).apply {
                    val callback = ScanSurfaceCallback(context, this) { code ->
                        scope.launch { message = pair(context, whipClient, code) }
                    }
                    holder.addCallback(object : SurfaceHolder.Callback by callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            callback.surfaceCreated(holder)
                            scanner = tag as QrCameraScanner
                        }
                    })
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp),
        )
        scanner?.let { DisposableEffect(it) { ScanScreenDisposable(it) } }
        Text(message ?: "Point the camera at the code the desktop shows.", color = Color(0xFF6A6A6A), fontSize = 13.sp)
        ButtonRow { WordButton("Back", onClick = MobileStateManager::navigateToFinding) }
    }
}

/** Pairs with the desktop whose DiscoveredDesktop JSON the code holds; returns why it failed, or null. */
private suspend fun pair(context: Context, whipClient: WhipClient, code: String): String? {
    val desktop = runCatching { json.decodeFromString<DiscoveredDesktop>(code) }
        .getOrElse { return "This code is not a desktop's pairing code." }
    val request = PairingRequest(
        code_or_token = code,
        device_id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
        device_name = Build.MODEL,
        platform = "android",
        fingerprint = desktop.fingerprint,
    )
    val response = whipClient.pairWithDesktop("http://${desktop.ipAddress}:${desktop.port}", request)
        .getOrElse { return "Could not reach ${desktop.name}: ${it.message}" }
    if (!response.success) return response.message
    MobileStateManager.navigateToPermissions(desktop)
    return null
}

@Composable
fun PermissionsScreen(desktop: DiscoveredDesktop, onGranted: () -> Unit) {
    val permissions = listOfNotNull(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
    ).toTypedArray()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.isNotEmpty() && grants.values.all { it }) onGranted()
    }
    LaunchedEffect(desktop) { launcher.launch(permissions) }
    Screen("Allow camera and microphone") {
        Text(
            "Streaming to ${desktop.name} needs the camera and the microphone.",
            color = Color(0xFF6A6A6A),
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        ButtonRow {
            WordButton("Allow", selected = true) { launcher.launch(permissions) }
            WordButton("Back", onClick = MobileStateManager::navigateToFinding)
        }
    }
}

@Composable
fun StreamingScreen(state: MobileAppState.Streaming, onStop: () -> Unit) {
    Screen(state.desktop.name) {
        AndroidView(
            factory = { SurfaceView(it).apply { holder.addCallback(StreamingSurfaceCallback()) } },
            modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp),
        )
        ButtonRow {
            WordButton(if (state.isTorchOn) "Torch on" else "Torch", state.isTorchOn) {
                MobileStateManager.updateStreamingState { it.copy(isTorchOn = !it.isTorchOn) }
            }
            WordButton(if (state.isMuted) "Muted" else "Mute", state.isMuted) {
                MobileStateManager.updateStreamingState { it.copy(isMuted = !it.isMuted) }
            }
            WordButton(if (state.facing == "front") "Flip: front" else "Flip: rear") {
                MobileStateManager.updateStreamingState { it.copy(facing = if (it.facing == "front") "rear" else "front") }
            }
        }
        ButtonRow {
            WordButton("Stop", onClick = onStop)
            WordButton("Settings", onClick = MobileStateManager::openSettings)
        }
    }
}

/** A screen in SettingsScreen's layout: white, padded, a title and its content below. */
@Composable
private fun Screen(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(start = 24.dp, top = 56.dp, end = 24.dp, bottom = 32.dp),
    ) {
        Text(
            text = title,
            color = Color(0xFF0F0F0F),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        content()
    }
}

@Composable
private fun ButtonRow(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** A Box button with a word, dark while selected, like the Mono/Stereo control's pill inverted. */
@Composable
private fun RowScope.WordButton(label: String, selected: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .weight(1f)
            .height(44.dp)
            .background(if (selected) Color(0xFF0F0F0F) else Color(0xFFF1F1EF), RoundedCornerShape(11.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else Color(0xFF0F0F0F),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
