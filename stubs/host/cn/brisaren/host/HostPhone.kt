// Part of the host that plays the Android system for the app (a stand-in for a device): the phone
// itself. It opens the app by the manifest's launcher intent, keeps the main Looper running on the
// clock of the wall, lets the system play (HostSystem) and renders the Compose screen, and does what
// a person does on the screen: tap, type, scroll, read, show the camera a picture. AppHost drives it
// from standard input; tests drive it from their own code.
package cn.brisaren.host

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.composeScene
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import cn.brisaren.device.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Runs inside a Robolectric test (AppHost, or a test) configured with the host's shadows. */
class HostPhone(private val say: (String) -> Unit = {}) {
    private val started = System.nanoTime()
    private var advancedMs = 0L
    private var renderedAt = 0L
    @Volatile var crash: Throwable? = null
    val app: Application = RuntimeEnvironment.getApplication()
    val system = HostSystem(app, say)
    lateinit var activity: ComponentActivity
        private set

    /** Boots the phone and opens the app as the launcher does. */
    fun open(): HostPhone {
        AndroidKeyStoreStandIn.install()
        system.boot()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(app.classLoader.loadClass(launch.component!!.className) as Class<Activity>, launch).setup()
        system.screen = screen
        activity = screen.get() as ComponentActivity
        say("start: the launcher intent opened ${launch.component!!.className}")
        return this
    }

    /** One turn: the main Looper catches up with the wall clock, the system plays, the screen renders. */
    fun turn() {
        crash?.let { throw it }
        val now = (System.nanoTime() - started) / 1_000_000
        try {
            // As on a phone, what is due runs now and reads the clock as now (idleFor would run it
            // at the earlier time it was due, so a timer it sets would come due early).
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - advancedMs))
            shadowOf(Looper.getMainLooper()).idle()
            advancedMs = now
            system.play()
            if (activity.composeScene.hasInvalidations() || now - renderedAt >= 1000) render()
        } catch (e: Throwable) {
            say("crash: $e")
            throw e
        }
    }

    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do { turn(); Thread.sleep(20) } while (System.currentTimeMillis() < end)
    }

    fun render() = activity.composeScene.render((System.nanoTime() - started)).also {
        renderedAt = (System.nanoTime() - started) / 1_000_000
    }

    /** Lets the phone run until the condition holds or the time is up; true when it holds. */
    fun runUntil(ms: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            turn()
            Thread.sleep(20)
        }
        return true
    }

    fun shot(file: File): File {
        file.absoluteFile.parentFile.mkdirs()
        file.writeBytes(render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        return file
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        render()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        activity.composeScene.semanticsOwners.forEach { walk(if (merged) it.rootSemanticsNode else it.unmergedRootSemanticsNode) }
        return all
    }

    private val SemanticsNode.labels: List<String>
        get() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private val SemanticsNode.visible: Boolean
        get() = boundsInRoot.let { !it.isEmpty && it.overlaps(screenRect) }

    private val screenRect get() = app.resources.displayMetrics.let { Rect(0f, 0f, it.widthPixels.toFloat(), it.heightPixels.toFloat()) }

    /** Exact matches before partial ones, visible nodes before hidden ones. */
    private fun find(nodes: List<SemanticsNode>, text: String): List<SemanticsNode> =
        nodes.filter { text in it.labels }.sortedByDescending { it.visible } +
            nodes.filter { n -> text !in n.labels && n.labels.any { text in it } }.sortedByDescending { it.visible }

    fun tap(text: String): String {
        val all = nodes(merged = true)
        val clickable = find(all, text).firstNotNullOfOrNull { node ->
            generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } ?: beside(all, node)
        } ?: return "error tap: nothing clickable shows \"$text\""
        val label = clickable.labels.joinToString(" ").ifEmpty { "the control beside $text" }
        if (SemanticsProperties.Disabled in clickable.config) return "error tap: \"$label\" is disabled"
        clickable.config[SemanticsActions.OnClick].action?.invoke()
        return "ok tap \"$label\""
    }

    /** A label that is not itself clickable names the control on its line (a switch or radio button beside it), the nearest. */
    private fun beside(all: List<SemanticsNode>, label: SemanticsNode): SemanticsNode? {
        val line = label.boundsInRoot
        return all.filter { SemanticsActions.OnClick in it.config && it.boundsInRoot.top < line.bottom && it.boundsInRoot.bottom > line.top }
            .minByOrNull { maxOf(it.boundsInRoot.left - line.right, line.left - it.boundsInRoot.right) }
    }

    /** A finger at pixel (x, y) of the rendered screen: the smallest clickable node under it. */
    fun touch(x: Float, y: Float): String {
        val clickable = nodes(merged = true).filter { SemanticsActions.OnClick in it.config && it.boundsInRoot.contains(Offset(x, y)) }
            .minByOrNull { it.boundsInRoot.width * it.boundsInRoot.height } ?: return "error touch: nothing clickable at $x,$y"
        if (SemanticsProperties.Disabled in clickable.config) return "error touch: the node at $x,$y is disabled"
        clickable.config[SemanticsActions.OnClick].action?.invoke()
        return "ok touch $x,$y \"${clickable.labels.joinToString(" ")}\""
    }

    fun type(label: String, text: String): String {
        val field = find(nodes(merged = true).filter { SemanticsActions.SetText in it.config }, label).firstOrNull()
            ?: return "error type: no text field labelled \"$label\""
        if (SemanticsProperties.Disabled in field.config) return "error type: \"$label\" is disabled"
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        return "ok type \"$label\" \"$text\""
    }

    fun scroll(direction: String): String {
        val sign = when (direction) { "down" -> 1f; "up" -> -1f; else -> return "error scroll: down or up" }
        val area = nodes(merged = true).filter { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config && it.visible }
            .maxByOrNull { it.boundsInRoot.height * it.boundsInRoot.width } ?: return "error scroll: nothing on the screen scrolls"
        val moved = area.config[SemanticsActions.ScrollBy].action?.invoke(0f, sign * area.boundsInRoot.height * 0.8f) == true
        return if (moved) "ok scroll $direction" else "error scroll: the area took no scroll"
    }

    fun texts(): List<String> = nodes(merged = false).filter { it.visible }.flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "{$it}" }
    }

    /** One frame of the picture, as the back camera would see it: its luminance. */
    fun camera(file: File): String {
        val image = ImageIO.read(file) ?: return "error camera: cannot read $file as an image"
        val luma = ByteArray(image.width * image.height) { i ->
            val rgb = image.getRGB(i % image.width, i / image.width)
            ((299 * (rgb shr 16 and 255) + 587 * (rgb shr 8 and 255) + 114 * (rgb and 255)) / 1000).toByte()
        }
        return if (ProcessCameraProvider.instance.deliverFrame(luma, image.width, image.height)) "ok camera ${file.name} (${image.width}x${image.height}) seen"
        else "error camera: no camera is open"
    }
}
