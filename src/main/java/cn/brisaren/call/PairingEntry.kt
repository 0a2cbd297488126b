/*
 * Lets an unpaired phone join a group and stores the resulting session. The pairing id, the public
 * code, a scanned QR payload and a computer found on the LAN all go through the local pair helper.
 * That helper marks the screen busy, runs pairAndSave on the IO dispatcher, and then either calls
 * onRestartAfterPairing or shows an error. The temporary access code takes its own path through
 * submitTemporaryAccessCode. QrScan replaces the whole screen while scanning and ties the scanner
 * to the activity's resume and pause events.
 */
package cn.brisaren.call

import android.content.Intent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pairs through one of PairingApi's calls and keeps the session, as joinWithAccessCode does for the
 * access code: the same device id goes to the call and into the store.
 */
internal suspend fun pairAndSave(
    store: AndroidTokenStore,
    snapshot: AndroidStartupSnapshot,
    pair: (deviceId: String, deviceName: String, directSendSupported: Boolean) -> PairingResult,
): Result<PairingResult> = withContext(Dispatchers.IO) {
    // Any exception from the store or the pair call becomes a failed Result instead of escaping
    // the coroutine.
    runCatching {
        val deviceId = store.getOrCreateDeviceId()
        val deviceName = snapshot.deviceAlias.name
        // The snapshot's direct-SMS setting is sent as the directSendSupported flag.
        val paired = pair(deviceId, deviceName, snapshot.directSmsEnabled)
        // Saving runs only after pair returns, so a thrown error stores nothing. A missing relay
        // URL falls back to the public relay, and a missing updatedAt falls back to the current
        // instant as ISO-8601 text.
        store.savePaired(
            PairedSessionSnapshot(
                serverUrl = paired.relayUrl ?: PairingApi.PUBLIC_RELAY_URL,
                serverInstanceId = paired.serverInstanceId,
                username = paired.username,
                token = paired.token,
                deviceId = deviceId,
                deviceName = deviceName,
                deviceNameUpdatedAt = paired.updatedAt ?: Instant.now().toString(),
            ),
        )
        paired
    }
}

/** The unpaired screen: the three typed ways in, the QR code, a computer on the LAN, the download. */
@Composable
internal fun PairingEntry(store: AndroidTokenStore, snapshot: AndroidStartupSnapshot, onRestartAfterPairing: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val pairingId = remember { mutableStateOf("") }
    val publicCode = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scanning = remember { mutableStateOf(false) }
    val computers = remember { mutableStateOf<List<DiscoveredComputer>?>(null) }
    // Busy and error are reset before the launch, and busy is cleared after either outcome. The
    // failure hook runs only on an error. Only the QR path passes a non-empty one.
    val pair: (onFailure: () -> Unit, (String, String, Boolean) -> PairingResult) -> Unit = { onFailure, call ->
        busy.value = true
        error.value = ""
        scope.launch {
            pairAndSave(store, snapshot, call)
                .onSuccess { onRestartAfterPairing() }
                .onFailure {
                    // userFacingError gets the exception message and a fallback text asking the
                    // user to retry later.
                    error.value = userFacingError(it.message, "配对失败，请稍后重试")
                    onFailure()
                }
            busy.value = false
        }
    }
    // While scanning, only the camera screen is drawn. The form state above stays remembered, so
    // typed values are still there after closing it.
    if (scanning.value) {
        // Each decoded text starts a pairing attempt. On failure scanner.resume() is called so
        // another code can be read.
        QrScan(error.value, onClose = { scanning.value = false }) { text, scanner ->
            pair({ scanner.resume() }) { deviceId, deviceName, directSend ->
                PairingApi().enrollQr(PairingApi.parseQrPayload(text), deviceId, deviceName, directSend)
            }
        }
        return
    }
    // A failed discovery gives an empty list, so the "no LAN computer found" line appears instead
    // of an error. Before the first search computers is null and nothing is shown.
    val discover: () -> Unit = {
        scope.launch { computers.value = runCatching { LanDiscoveryClient().discover() }.getOrDefault(emptyList()) }
    }
    // The header's search icon runs the same discover action as the button further down.
    BrandHeader("未加入设备组", false, R.drawable.home_icon_search, "查找局域网电脑", discover)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        // The buttons are enabled while not busy. The access code can be submitted only when
        // AccessCodeInputPolicy accepts it, and each typed code is sanitized before it is stored.
        PairingEntryContent(
            code.value, pairingId.value, publicCode.value, !busy.value, AccessCodeInputPolicy.canSubmit(code.value), error.value,
            { code.value = AccessCodeInputPolicy.sanitize(it) },
            { pairingId.value = it },
            { publicCode.value = it },
            {
                // This path sets busy and error itself and hands their holders to
                // submitTemporaryAccessCode, along with the code and the restart callback.
                busy.value = true
                error.value = ""
                scope.launch { submitTemporaryAccessCode(store, snapshot, code, onRestartAfterPairing, error, busy) }
            },
            { pair({}) { id, name, directSend -> PairingApi().joinPairingGroup(pairingId.value, id, name, directSend) } },
            { pair({}) { id, name, directSend -> PairingApi().pairPublicCode(publicCode.value, id, name, directSend) } },
            0, 0, 0, currentComposer, 0,
        )
        HorizontalDivider(color = Border)
        // Opening the scanner clears any old error, because QrScan shows the current error under
        // the camera box.
        OutlinedButton({ error.value = ""; scanning.value = true }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("扫码加入") }
        OutlinedButton(discover, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("查找局域网电脑") }
        computers.value?.let { found ->
            if (found.isEmpty()) Text("未发现局域网电脑", color = Muted)
            found.forEach { computer ->
                Column(Modifier.padding(vertical = 4.dp)) {
                    ComputerButtonContent(computer) { chosen ->
                        pair({}) { id, name, directSend -> PairingApi().enroll(chosen.serverUrl, id, name, directSend) }
                    }(this)
                }
            }
        }
        TextButton({
            // The intent gets FLAG_ACTIVITY_NEW_TASK. Any failure to start it, such as no activity
            // to handle it, is swallowed.
            runCatching { context.startActivity(GreetingSoftwareDownload.intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }) { Text("下载电脑端软件", color = Blue) }
    }
}

/**
 * Scans while the activity is resumed; ObserverDisposable removes the lifecycle observer and the
 * scanner closes when the screen is left.
 */
@Composable
private fun QrScan(error: String, onClose: () -> Unit, onDecoded: (String, QrScannerController) -> Unit) {
    val context = LocalContext.current
    // The cast throws if the context is not a LifecycleOwner.
    val owner = context as LifecycleOwner
    val scanner = remember { QrScannerController(context) }
    val previewView = remember { PreviewView(context) }
    // Keyed on owner. Adding the observer to an already resumed lifecycle delivers ON_RESUME at
    // once, so scanning starts right away, then stops on each ON_PAUSE and restarts on each
    // ON_RESUME.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> scanner.start(owner, previewView) { text -> onDecoded(text, scanner) }
                Lifecycle.Event.ON_PAUSE -> scanner.stop()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
    DisposableEffect(scanner) { onDispose { scanner.close() } }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("扫描电脑上的二维码", color = Ink, style = MaterialTheme.typography.titleLarge)
        Box(Modifier.fillMaxWidth().height(280.dp).padding(vertical = 12.dp).background(Color.Black), contentAlignment = Alignment.Center) {
            Text("相机预览", color = Color.White)
        }
        if (error.isNotBlank()) Text(error, color = Blue)
        OutlinedButton(onClose, Modifier.fillMaxWidth()) { Text("返回") }
    }
}
