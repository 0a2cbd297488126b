// The host that plays the Android system for the app: a stand-in for a device. It runs the app in
// Robolectric as Android would (the manifest's launcher intent opens the launcher activity), keeps
// the main Looper running on the clock of the wall, plays the system (HostSystem), renders the
// Compose screen, and takes commands on standard input, one per line, each answered with one line
// ("ok ..." or "error ..."); target/host/last.png is the screen after each command.
//   tap TEXT              click the node whose text or content description is TEXT (exact, else contains)
//   type LABEL TEXT       set the text of the field labelled LABEL ("quote" a label with spaces)
//   grant | deny          answer the permission dialog that is showing
//   scroll down|up        swipe the largest scrolling area by most of a screen
//   camera FILE.png       hand the camera one frame of the picture
//   shot FILE.png         render the screen to FILE.png
//   wait MS               let the phone run for MS milliseconds
//   texts                 the visible texts: plain, [field content], {content description}
//   quit                  end (so does the end of standard input)
// Report lines (what the phone shows): notification:, activity:, call:, sms:, relay:, audio:,
// and the system's own start:, service:, permission:, download:, crash:; "ready" once the app
// is open. Run by HostMain.
package cn.brisaren.host

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.composeScene
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import cn.brisaren.device.AndroidKeyStoreStandIn
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostDownloadManager::class, HostSmsManager::class])
class AppHost {
    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    private val commands = LinkedBlockingQueue<String>()
    private val started = System.nanoTime()
    private var advancedMs = 0L
    private var renderedAt = 0L
    @Volatile private var crash: Throwable? = null
    private lateinit var app: Application
    private lateinit var system: HostSystem
    private lateinit var activity: ComponentActivity

    private fun say(line: String) = synchronized(out) { out.println(line) }

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        app = RuntimeEnvironment.getApplication()
        system = HostSystem(app, ::say).apply { boot() }
        Thread.setDefaultUncaughtExceptionHandler { t, e -> say("crash: in ${t.name}: $e"); e.printStackTrace(); crash = e }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(app.classLoader.loadClass(launch.component!!.className) as Class<Activity>, launch).setup()
        system.screen = screen
        activity = screen.get() as ComponentActivity
        say("start: the launcher intent opened ${launch.component!!.className}")
        thread(isDaemon = true, name = "host-stdin") {
            val input = System.`in`.bufferedReader(Charsets.UTF_8)
            while (true) commands.put(input.readLine() ?: break)
            commands.put("quit")
        }
        runFor(1000)
        shot(LAST)
        say("ready")
        while (true) {
            val line = commands.poll(50, TimeUnit.MILLISECONDS)?.trim()
            turn()
            if (line.isNullOrEmpty()) continue
            val answer = try { command(line) } catch (e: Exception) { e.printStackTrace(); "error ${line.substringBefore(' ')}: $e" }
            runFor(200)
            shot(LAST)
            say(answer)
            if (line == "quit") return
        }
    }

    /** One turn: the main Looper catches up with the wall clock, the system plays, the screen renders. */
    private fun turn() {
        crash?.let { throw it }
        val now = (System.nanoTime() - started) / 1_000_000
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - advancedMs))
            advancedMs = now
            system.play()
            if (activity.composeScene.hasInvalidations() || now - renderedAt >= 1000) render()
        } catch (e: Throwable) {
            say("crash: $e")
            throw e
        }
    }

    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do { turn(); Thread.sleep(20) } while (System.currentTimeMillis() < end)
    }

    private fun render() = activity.composeScene.render((System.nanoTime() - started)).also {
        renderedAt = (System.nanoTime() - started) / 1_000_000
    }

    private fun shot(file: File): File {
        file.absoluteFile.parentFile.mkdirs()
        file.writeBytes(render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        return file
    }

    private fun command(line: String): String {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        system.dialogShowing?.takeIf { verb == "tap" || verb == "type" || verb == "scroll" }?.let {
            return "error $verb: the system's permission dialog for $it covers the app (grant / deny)"
        }
        return when (verb) {
            "tap" -> tap(rest)
            "type" -> {
                val label = if (rest.startsWith('"')) rest.drop(1).substringBefore('"') else rest.substringBefore(' ')
                val text = (if (rest.startsWith('"')) rest.drop(1).substringAfter('"') else rest.substringAfter(' ', "")).trim()
                type(label, text)
            }
            "scroll" -> scroll(rest)
            "grant" -> system.answer(grant = true)
            "deny" -> system.answer(grant = false)
            "camera" -> camera(File(rest))
            "shot" -> "ok shot ${shot(File(rest)).absolutePath}"
            "wait" -> { runFor(rest.toLong()); "ok wait $rest" }
            "texts" -> "ok texts: " + texts().joinToString(" | ")
            "quit" -> "ok quit"
            else -> "error $verb: unknown command (tap, type, scroll, grant, deny, camera, shot, wait, texts, quit)"
        }
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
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

    private fun tap(text: String): String {
        val clickable = find(nodes(merged = true), text).firstNotNullOfOrNull { node ->
            generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
        } ?: return "error tap: nothing clickable shows \"$text\""
        val label = clickable.labels.joinToString(" ")
        if (SemanticsProperties.Disabled in clickable.config) return "error tap: \"$label\" is disabled"
        clickable.config[SemanticsActions.OnClick].action?.invoke()
        return "ok tap \"$label\""
    }

    private fun type(label: String, text: String): String {
        val field = find(nodes(merged = true).filter { SemanticsActions.SetText in it.config }, label).firstOrNull()
            ?: return "error type: no text field labelled \"$label\""
        if (SemanticsProperties.Disabled in field.config) return "error type: \"$label\" is disabled"
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        return "ok type \"$label\" \"$text\""
    }

    private fun scroll(direction: String): String {
        val sign = when (direction) { "down" -> 1f; "up" -> -1f; else -> return "error scroll: down or up" }
        val area = nodes(merged = true).filter { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config && it.visible }
            .maxByOrNull { it.boundsInRoot.height * it.boundsInRoot.width } ?: return "error scroll: nothing on the screen scrolls"
        val moved = area.config[SemanticsActions.ScrollBy].action?.invoke(0f, sign * area.boundsInRoot.height * 0.8f) == true
        return if (moved) "ok scroll $direction" else "error scroll: the area took no scroll"
    }

    private fun texts(): List<String> = nodes(merged = false).filter { it.visible }.flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "{$it}" }
    }

    /** One frame of the picture, as the back camera would see it: its luminance. */
    private fun camera(file: File): String {
        val image = ImageIO.read(file) ?: return "error camera: cannot read $file as an image"
        val luma = ByteArray(image.width * image.height) { i ->
            val rgb = image.getRGB(i % image.width, i / image.width)
            ((299 * (rgb shr 16 and 255) + 587 * (rgb shr 8 and 255) + 114 * (rgb and 255)) / 1000).toByte()
        }
        return if (ProcessCameraProvider.instance.deliverFrame(luma, image.width, image.height)) "ok camera ${file.name} (${image.width}x${image.height}) seen"
        else "error camera: no camera is open"
    }

    private companion object {
        val LAST = File("target/host/last.png")
    }
}
