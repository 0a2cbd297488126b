/*
 * Hosts the Compose UI for the call relay and connects it to the persisted store and to
 * CallRelayService. On creation it loads a startup snapshot in the background. Once that snapshot
 * is loaded and the activity has passed its first post-resume, it requests missing runtime
 * permissions and starts the relay foreground service if a session exists. Each permission request
 * in this activity goes through launchPermissions, which records the attempt, parks one
 * continuation and bumps a revision the UI observes. Commands reach the service as intents with
 * actions and extras, and direct-call permission prompts arrive through
 * RelayStatus.pendingDirectCallPermission.
 */
package cn.brisaren.call

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Assigned first thing in onCreate, before setContent, the snapshot load and any launcher
     * callback that writes to it.
     */
    private lateinit var store: AndroidTokenStore
    /**
     * Null while a load is running; this is Compose state, so the UI recomposes when a result
     * arrives.
     */
    private var startupResult by mutableStateOf<AndroidStartupResult?>(null)
    @Volatile
    internal var startupUiPhase = StartupUiPhase.INTERACTIVE_SHELL
        private set
    /**
     * Incremented on every launch so the UI can react even when the same permission names are
     * requested twice in a row.
     */
    private var permissionRequestRevision by mutableStateOf(0)
    private var permissionRequestNames by mutableStateOf<Set<String>>(emptySet())
    /**
     * True only between onResume and onPause; the load callback checks it before prompting.
     */
    private var activityResumed = false
    /**
     * A single slot: a new launch replaces any continuation still waiting for its answer.
     */
    private var permissionContinuation: (() -> Unit)? = null
    /**
     * One-shot flag set on the first onPostResume, so the startup prompt is attempted at most once
     * from there.
     */
    private var startupPermissionCheckStarted = false
    /**
     * Kept so that a reload can cancel a load that is still running.
     */
    private var startupLoadJob: Job? = null
    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            results[Manifest.permission.CALL_PHONE]?.let { granted ->
                store.recordCallPermissionResult(
                    isGranted = granted,
                    shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE),
                )
                // A direct call parked for this permission gets the answer.
                RelayStatus.pendingDirectCallPermission.value?.let { sendDirectCallPermissionResult(it.commandId, granted) }
            }
            // The slot is cleared before invoking, so a continuation that launches another request
            // gets a fresh slot and nothing runs twice.
            val continuation = permissionContinuation
            permissionContinuation = null
            // The continuation runs only if notifications can be posted, whatever the other
            // results were; otherwise it is dropped and the state is published.
            if (NotificationCapability.canPost(this, CallRelayService.CHANNEL_ID)) {
                continuation?.invoke()
            } else {
                RelayStatus.publish(RelayConnectionState.NOTIFICATION_PERMISSION_REQUIRED)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = AndroidTokenStore(this)
        setContent {
            BrisarenCallApp(
                store = store,
                startupResult = startupResult,
                onRefresh = ::loadStartupSnapshot,
                onStartRelay = ::startRelay,
                onRestartAfterPairing = ::restartRelayAfterPairing,
                onLogout = ::logout,
                onRefreshCapabilities = ::refreshRelayCapabilities,
                onActivateSelf = ::activateSelf,
                onSendLocalCallback = ::requestLocalCallback,
                permissionRequestRevision = permissionRequestRevision,
                permissionRequestNames = permissionRequestNames,
                updateApi = UpdateApi(),
                onStartupUiPhaseChanged = { startupUiPhase = it },
            )
        }
        // Loading starts at once; permission prompts wait for both the snapshot and the first
        // post-resume.
        loadStartupSnapshot()
        lifecycleScope.launch {
            // Null emissions are ignored; collection lasts as long as the activity's lifecycle
            // scope.
            RelayStatus.pendingDirectCallPermission.collect { pending -> pending?.let(::requestDirectCallPermission) }
        }
    }

    override fun onResume() {
        super.onResume()
        activityResumed = true
        // This eligibility flag gates the prompts made in requestLocalCallback and
        // requestDirectCallPermission.
        AppForegroundState.setEligible(true)
    }

    override fun onPostResume() {
        super.onPostResume()
        // If the snapshot is already loaded, prompt now. Otherwise the load callback prompts
        // later, because this flag is now set.
        if (!startupPermissionCheckStarted) {
            startupPermissionCheckStarted = true
            loadedStartupSnapshot()?.let(::requestStartupPermissions)
        }
    }

    override fun onPause() {
        activityResumed = false
        AppForegroundState.setEligible(false)
        super.onPause()
    }

    fun loadStartupSnapshot() {
        // Cancels any earlier load and clears the result and phase, so the UI returns to its
        // loading state.
        startupLoadJob?.cancel()
        startupResult = null
        startupUiPhase = StartupUiPhase.INTERACTIVE_SHELL
        startupLoadJob = AndroidStartupCoordinator(
            load = { RuntimeEntryLoaders.load(store) }
        ).start(lifecycleScope) { result ->
            startupResult = result
            // Only a Loaded result restores the active assignment; any other result is just stored
            // for the UI.
            if (result is AndroidStartupResult.Loaded) {
                RelayStatus.restoreActiveAssignment(result.snapshot.activeAssignment)
                // Prompt only after the runtime snapshot is visible; permissions are not a load barrier.
                if (startupPermissionCheckStarted && activityResumed) {
                    requestStartupPermissions(result.snapshot)
                }
            }
        }
    }

    private fun loadedStartupSnapshot(): AndroidStartupSnapshot? =
        (startupResult as? AndroidStartupResult.Loaded)?.snapshot

    fun startRelay() {
        startRelay(action = null)
    }

    private fun startRelay(action: String?) {
        // The relay's foreground service needs this channel; without it the relay is not started
        // and only the state is published.
        if (!NotificationCapability.canPost(this, CallRelayService.CHANNEL_ID)) {
            RelayStatus.publish(RelayConnectionState.NOTIFICATION_PERMISSION_REQUIRED)
            return
        }
        val intent = Intent(this, CallRelayService::class.java)
        if (action != null) intent.action = action
        ContextCompat.startForegroundService(this, intent)
    }

    private fun requestStartupPermissions(snapshot: AndroidStartupSnapshot) {
        val missing = missingPermissions(snapshot)
        val requestable = requestablePermissions(missing)
        // With nothing missing, the relay starts only if a session exists.
        if (missing.isEmpty()) {
            if (snapshot.session != null) startRelay()
            return
        }
        // If every missing permission is permanently denied, nothing is launched and the relay is
        // not started here. For example, missing [SEND_SMS] that is permanently denied gives an
        // empty requestable list, so the method returns silently.
        if (requestable.isNotEmpty()) {
            launchPermissions(requestable) {
                // The snapshot is read again at callback time, since a logout or reload may have
                // replaced it.
                if (loadedStartupSnapshot()?.session != null) startRelay()
            }
        }
    }

    private fun ensurePermissionsThen(action: () -> Unit) {
        val missing = missingPermissions()
        if (missing.isEmpty()) {
            action()
        } else {
            val requestable = requestablePermissions(missing)
            // If only permanently denied permissions are missing, the action never runs.
            if (requestable.isNotEmpty()) launchPermissions(requestable, action)
        }
    }

    fun requestLocalCallback(phoneNumber: String) {
        // The direct-call path checks its own permission set, not the general startup set.
        val missing = PermissionPreflight.missingForDirectCall(permissionState(), Build.VERSION.SDK_INT)
        if (missing.isEmpty()) {
            sendLocalCallback(phoneNumber)
            return
        }
        // Outside the eligible foreground window the request is dropped without prompting.
        if (!PermissionUiPolicy.canRequestFromActivity(AppForegroundState.isEligible())) return
        val requestable = requestablePermissions(missing)
        if (requestable.isNotEmpty()) launchPermissions(requestable) { sendLocalCallback(phoneNumber) }
    }

    private fun launchPermissions(missing: List<String>, continuation: () -> Unit) {
        // CALL_PHONE keeps separate bookkeeping, completed in the launcher callback together with
        // its rationale flag.
        missing.forEach { permission ->
            if (permission == Manifest.permission.CALL_PHONE) store.beginCallPermissionRequest()
            else store.markPermissionRequestAttempted(permission)
        }
        permissionContinuation = continuation
        permissionRequestNames = missing.toSet()
        permissionRequestRevision += 1
        permissionLauncher.launch(missing.toTypedArray())
    }

    /**
     * A dial command waits in the service for CALL_PHONE: ask while the app is in front; an answer
     * that is already known (granted, or denied for good) goes straight back.
     */
    private fun requestDirectCallPermission(pending: PendingDirectCallPermission) {
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        val permanentlyDenied = isPermanentlyDenied(Manifest.permission.CALL_PHONE)
        if (PermissionUiPolicy.shouldRequestDirectCallPermission(
                AppForegroundState.isEligible(), granted, permanentlyDenied, permissionContinuation != null,
            )
        ) {
            // The continuation is empty on purpose: the answer goes back through the CALL_PHONE
            // branch of the launcher callback.
            launchPermissions(listOf(Manifest.permission.CALL_PHONE)) {}
        } else if (granted || permanentlyDenied) {
            sendDirectCallPermissionResult(pending.commandId, granted)
        }
    }

    private fun sendDirectCallPermissionResult(commandId: String, granted: Boolean) {
        // The service matches the result to the waiting command by commandId.
        ContextCompat.startForegroundService(
            this,
            Intent(this, CallRelayService::class.java)
                .setAction(CallRelayService.ACTION_DIRECT_CALL_PERMISSION_RESULT)
                .putExtra(CallRelayService.EXTRA_COMMAND_ID, commandId)
                .putExtra(CallRelayService.EXTRA_PERMISSION_GRANTED, granted),
        )
    }

    private fun sendLocalCallback(phoneNumber: String) {
        ContextCompat.startForegroundService(
            this,
            Intent(this, CallRelayService::class.java)
                .setAction(CallRelayService.ACTION_HISTORY_CALLBACK)
                .putExtra(CallRelayService.EXTRA_CALLBACK_PHONE, phoneNumber),
        )
    }

    private fun missingPermissions(): List<String> =
        PermissionPreflight.missing(permissionState(), Build.VERSION.SDK_INT)

    private fun missingPermissions(snapshot: AndroidStartupSnapshot): List<String> =
        PermissionPreflight.missing(permissionState(snapshot), Build.VERSION.SDK_INT)

    private fun requestablePermissions(missing: List<String>): List<String> =
        missing.filterNot(::isPermanentlyDenied)

    private fun isPermanentlyDenied(permission: String): Boolean {
        // Permissions without a request history are never treated as permanently denied.
        if (permission !in PermissionRequestHistory.SUPPORTED_PERMISSIONS) return false
        val granted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        // Without a loaded snapshot there is no stored history, so the answer is false.
        val snapshot = loadedStartupSnapshot() ?: return false
        return if (permission == Manifest.permission.CALL_PHONE) {
            // A current grant overrides the stored permanent-denial flag.
            !granted && snapshot.callPermissionPermanentlyDenied
        } else {
            val attempted = when (permission) {
                Manifest.permission.SEND_SMS -> snapshot.smsPermissionRequestAttempted
                Manifest.permission.READ_PHONE_STATE -> snapshot.phoneStatePermissionRequestAttempted
                else -> false
            }
            // For other permissions, the grant, whether a request was attempted and the rationale
            // flag together decide whether only app settings can help.
            PermissionUiPolicy.shouldOpenAppSettings(
                permissionGranted = granted,
                requestAttempted = attempted,
                shouldShowRationale = shouldShowRequestPermissionRationale(permission),
            )
        }
    }

    /**
     * The default is the current loaded snapshot; with no snapshot, all three feature fields
     * evaluate to false.
     */
    private fun permissionState(
        snapshot: AndroidStartupSnapshot? = loadedStartupSnapshot(),
    ): PermissionState = PermissionState(
        notificationGranted = NotificationCapability.canPost(this, CallRelayService.CHANNEL_ID),
        callPhoneGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED,
        sendSmsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED,
        readPhoneStateGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED,
        directCallEnabled = snapshot?.directCallEnabled == true,
        directSmsEnabled = snapshot?.directSmsEnabled == true,
        simSlotSelected = snapshot?.preferredSimSlot != null,
    )

    fun restartRelayAfterPairing() {
        PairedRelayRestart.execute(
            stopOldService = { stopService(Intent(this, CallRelayService::class.java)) },
            clearOldRuntime = {
                RelayStatus.clearPending()
                RelayStatus.clearDevices()
                RelayStatus.clearGroup()
                RelayStatus.clearActiveAssignment()
            },
            startNewSession = ::startRelay,
        )
        // Reloads so that the new pairing in the store reaches the UI.
        loadStartupSnapshot()
    }

    fun logout() {
        // The UI sees a logged-out snapshot immediately, before the store is actually cleared.
        loadedStartupSnapshot()?.let { snapshot ->
            startupResult = AndroidStartupResult.Loaded(
                snapshot.copy(session = null, preferredSimSlot = null, activeAssignment = null)
            )
        }
        stopService(Intent(this, CallRelayService::class.java))
        RelayStatus.clearDevices()
        RelayStatus.clearGroup()
        RelayStatus.clearActiveAssignment()
        RelayStatus.publish(RelayConnectionState.STOPPED)
        // The store is cleared on the IO dispatcher, then the snapshot reloads on the main thread,
        // so it reflects the cleared store.
        lifecycleScope.launch(Dispatchers.IO) {
            store.clear()
            withContext(Dispatchers.Main.immediate) { loadStartupSnapshot() }
        }
    }

    fun activateSelf() {
        ensurePermissionsThen { startRelay(CallRelayService.ACTION_ACTIVATE_SELF) }
    }

    fun refreshRelayCapabilities() {
        // Stops the service and starts it again. The start still passes the notification check, so
        // if notifications are blocked the service stays stopped.
        stopService(Intent(this, CallRelayService::class.java))
        startRelay()
    }

}
