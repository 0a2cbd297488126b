/*
 * Holds process-wide observable relay state in StateFlows: the connection state, a pending call, a
 * pending direct-call permission, the last SMS status, the device list, the group and a history
 * revision counter. Writers call the publish and clear methods, and readers collect the read-only
 * flows. The active phone assignment has no public flow; inside this object it is read only by
 * activePhoneStatus, which combines it with the current device list.
 */
package cn.brisaren.call

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RelayStatus {
  private val mutableState = MutableStateFlow(RelayConnectionState.STOPPED)
  private val mutablePendingCall = MutableStateFlow<PendingCall?>(null)
  private val mutablePendingDirectCallPermission = MutableStateFlow<PendingDirectCallPermission?>(null)
  private val mutableSmsStatus = MutableStateFlow<SmsStatusEvent?>(null)
  private val mutableDevices = MutableStateFlow<List<PublicDevice>>(emptyList())
  private val mutableActiveAssignment = MutableStateFlow<ActivePhoneAssignment?>(null)
  private val mutableHistoryRevision = MutableStateFlow(0L)
  private val mutableGroup = MutableStateFlow<RelayGroup?>(null)

  val state: StateFlow<RelayConnectionState> = mutableState.asStateFlow()
  val pendingCall: StateFlow<PendingCall?> = mutablePendingCall.asStateFlow()
  val pendingDirectCallPermission: StateFlow<PendingDirectCallPermission?> = mutablePendingDirectCallPermission.asStateFlow()
  val smsStatus: StateFlow<SmsStatusEvent?> = mutableSmsStatus.asStateFlow()
  val devices: StateFlow<List<PublicDevice>> = mutableDevices.asStateFlow()
  val historyRevision: StateFlow<Long> = mutableHistoryRevision.asStateFlow()
  val group: StateFlow<RelayGroup?> = mutableGroup.asStateFlow()

  fun publish(next: RelayConnectionState) {
    mutableState.value = next
  }

  fun publishPending(pending: PendingCall) {
    mutablePendingCall.value = pending
  }

  fun clearPending(commandId: String? = null) {
    // Clears only when no id is given or the id matches the current pending call, so a late clear
    // for an older command leaves a newer pending call in place.
    if (commandId == null || mutablePendingCall.value?.commandId == commandId) {
      mutablePendingCall.value = null
    }
  }

  fun publishPendingDirectCallPermission(command: DialCommand) {
    mutablePendingDirectCallPermission.value = PendingDirectCallPermission(
      commandId = command.commandId,
      phoneNumber = command.phoneNumber,
    )
  }

  fun clearPendingDirectCallPermission(commandId: String? = null) {
    if (commandId == null || mutablePendingDirectCallPermission.value?.commandId == commandId) {
      mutablePendingDirectCallPermission.value = null
    }
  }

  fun publishSmsStatus(event: SmsStatusEvent) {
    mutableSmsStatus.value = event
  }

  fun publishDevices(next: List<PublicDevice>, activeAssignment: ActivePhoneAssignment? = null) {
    mutableDevices.value = next
    // The first active android device decides whether any assignment is kept; if none is active,
    // the assignment becomes null even when activeAssignment was passed.
    val activeAndroid = next.firstOrNull { it.platform == "android" && it.active }
    mutableActiveAssignment.value = activeAndroid?.let {
      // Without a supplied assignment, one is built from that device with an empty
      // serverInstanceId.
      activeAssignment ?: ActivePhoneAssignment(serverInstanceId = "", deviceId = it.deviceId, deviceName = it.name)
    }
  }

  /**
   * Leaves the active assignment as it was; clearActiveAssignment is the separate step that drops
   * it.
   */
  fun clearDevices() {
    mutableDevices.value = emptyList()
  }

  fun publishGroup(group: RelayGroup) {
    mutableGroup.value = group
  }

  fun clearGroup() {
    mutableGroup.value = null
  }

  fun restoreActiveAssignment(assignment: ActivePhoneAssignment?) {
    mutableActiveAssignment.value = assignment
  }

  fun clearActiveAssignment() {
    mutableActiveAssignment.value = null
  }

  fun activePhoneStatus(ownDeviceId: String): ActivePhoneStatus {
    val ownDevice = mutableDevices.value.firstOrNull { it.deviceId == ownDeviceId }
    val currentAssignment = mutableActiveAssignment.value
    // Prefers another active android device from the list and keeps the stored serverInstanceId;
    // if there is none, it falls back to the stored assignment unless that names this device.
    // Example: with the stored assignment on own device "a" and only "a" active, otherActiveName
    // is null and ownActive is true.
    val activeAssignment = mutableDevices.value
      .firstOrNull { it.platform == "android" && it.active && it.deviceId != ownDeviceId }
      ?.let { device ->
        ActivePhoneAssignment(
          serverInstanceId = currentAssignment?.serverInstanceId.orEmpty(),
          deviceId = device.deviceId,
          deviceName = device.name,
        )
      }
      ?: currentAssignment?.takeIf { it.deviceId != ownDeviceId }
    return ActivePhoneStatus(
      ownActive = currentAssignment?.deviceId == ownDeviceId,
      ownOnline = ownDevice?.online == true,
      otherActiveName = activeAssignment?.deviceName,
      otherActiveOnline = activeAssignment?.let { assignment ->
        mutableDevices.value.firstOrNull { it.deviceId == assignment.deviceId }?.online == true
      } == true,
    )
  }

  fun publishHistoryChanged() {
    // Each bump gives collectors a new value, since a StateFlow does not re-emit a value equal to
    // its current one.
    mutableHistoryRevision.value += 1
  }
}
