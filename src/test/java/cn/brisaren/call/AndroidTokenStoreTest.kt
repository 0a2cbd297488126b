package cn.brisaren.call

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidTokenStoreTest {
    private val store = AndroidTokenStore(RuntimeEnvironment.getApplication())
    private val paired = PairedSessionSnapshot(
        "https://relay.example", "instance-1", "alice", "token-1", "device-1", "客厅手机", "2026-01-01T00:00:00Z",
    )

    @Test
    fun pairedSessionLoadsAsTheSessionAndLogoutKeepsTheDevice() {
        val deviceId = store.getOrCreateDeviceId()
        store.savePaired(paired)
        store.setPreferredSimSlot(1)
        store.saveServerDevices("instance-1", listOf(PublicDevice("phone-2", "android", "卧室手机", true, active = true)))
        val loaded = store.loadStartupSnapshot()
        assertEquals(SessionSnapshot("https://relay.example", "alice", "token-1", "device-1", "instance-1"), loaded.session)
        assertEquals(ActivePhoneAssignment("instance-1", "phone-2", "卧室手机"), loaded.activeAssignment)
        assertEquals(1, loaded.preferredSimSlot)
        store.clear()
        val cleared = store.loadStartupSnapshot()
        assertNull(cleared.session)
        assertNull(cleared.activeAssignment)
        assertNull(cleared.preferredSimSlot)
        assertEquals("客厅手机", cleared.deviceAlias.name)
        assertEquals(deviceId, store.getOrCreateDeviceId())
    }

    @Test
    fun unpairedPhoneKeepsOneGeneratedName() {
        val first = store.loadStartupSnapshot().deviceAlias
        assertEquals(first, store.loadStartupSnapshot().deviceAlias)
    }

    @Test
    fun renamesFollowTheLastWriter() {
        store.savePaired(paired)
        assertFalse(store.updatePairedDeviceName("旧名字", "2025-12-31T00:00:00Z"))
        assertFalse(store.updatePairedDeviceName("客厅手机", "2026-01-01T00:00:00Z"))
        assertTrue(store.updatePairedDeviceName("书房手机", "2026-02-01T00:00:00Z"))
        assertEquals("书房手机", store.pairedSession()?.deviceName)
        assertEquals("书房手机", store.loadStartupSnapshot().deviceAlias.name)
        assertTrue(store.updatePairedDeviceName("  厨房手机 "))
        assertEquals("厨房手机", store.pairedSession()?.deviceName)
    }

    @Test
    fun lanAddressChangesOnlyForThePairedComputer() {
        store.savePaired(paired.copy(serverUrl = "http://192.168.1.5:8080"))
        assertFalse(store.updatePairedEndpoint(DiscoveredComputer("other", "别的电脑", "http://192.168.1.9:8080", 1)))
        assertTrue(store.updatePairedEndpoint(DiscoveredComputer("instance-1", "办公室电脑", "http://192.168.1.7:8080", 1)))
        assertEquals("http://192.168.1.7:8080", store.pairedSession()?.serverUrl)
    }

    @Test
    fun callPermissionDeniedWithoutRationaleAfterAnEarlierRequestIsPermanent() {
        store.beginCallPermissionRequest()
        store.recordCallPermissionResult(isGranted = false, shouldShowRationale = true)
        assertFalse(store.loadStartupSnapshot().callPermissionPermanentlyDenied)
        store.beginCallPermissionRequest()
        store.beginCallPermissionRequest()
        store.recordCallPermissionResult(isGranted = false, shouldShowRationale = false)
        assertTrue(store.loadStartupSnapshot().callPermissionPermanentlyDenied)
        store.markPermissionRequestAttempted(Manifest.permission.SEND_SMS)
        assertTrue(store.loadStartupSnapshot().smsPermissionRequestAttempted)
    }
}
