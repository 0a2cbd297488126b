/*
 * Launches MainActivity under Robolectric, either with an empty store or with a pre-saved paired
 * session, and checks which first screen it reaches. Texts are read from the Compose semantics
 * trees, and a render of each screen is saved as a PNG under target/screens.
 */
package cn.brisaren.call

import android.content.Intent
import android.os.Looper
import androidx.activity.compose.composeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    /**
     * Walks every unmerged semantics tree depth-first and collects each node's Text values, so
     * texts nested inside merged nodes are found as well.
     */
    private fun texts(activity: MainActivity): List<String> {
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { nodes += node; node.children.forEach(::walk) }
        activity.composeScene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return nodes.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
    }

    /**
     * Starts the activity through the package's launch intent, as a launcher would.
     */
    private fun open(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // Pumps the main looper and renders until startup leaves INTERACTIVE_SHELL or ten seconds
        // pass; the short sleep gives startup work off the main thread time to progress.
        while (activity.startupUiPhase == StartupUiPhase.INTERACTIVE_SHELL && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            activity.composeScene.render()
            Thread.sleep(5)
        }
        // A final render draws whatever state was reached, including after a timeout.
        activity.composeScene.render()
        return activity
    }

    @Test
    fun unpairedAppOpensOnThePairingEntry() {
        val activity = open()
        java.io.File("target/screens").mkdirs()
        java.io.File("target/screens/unpaired.png").writeBytes(activity.composeScene.render().encodeToData()!!.bytes)
        assertTrue(texts(activity).toString(), "加入设备组" in texts(activity))
    }

    @Test
    fun pairedAppOpensOnTheHomePanel() {
        // Saving a paired session before launch makes the app start as paired.
        AndroidTokenStore(RuntimeEnvironment.getApplication()).savePaired(
            PairedSessionSnapshot("https://relay.example", "instance-1", "alice", "token-1", "device-1", "测试手机"),
        )
        val activity = open()
        java.io.File("target/screens/paired.png").writeBytes(activity.composeScene.render().encodeToData()!!.bytes)
        assertTrue(texts(activity).toString(), "当前手机" in texts(activity))
    }
}
