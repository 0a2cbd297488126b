// The host that plays the Android system for the app: a stand-in for a device. It runs the app in
// Robolectric as Android would (the manifest's launcher intent opens the launcher activity), keeps
// the main Looper running on the clock of the wall, plays the system (HostSystem), renders the
// Compose screen, and takes commands on standard input, one per line, each answered with one line
// ("ok ..." or "error ..."); target/host/last.png is the screen after each command.
//   tap TEXT              click the node whose text or content description is TEXT (exact, else contains),
//                         or the switch or radio button on its line when the text itself is not clickable
//   touch X Y             click what is at pixel X,Y of the screen shot (a switch, a radio button)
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

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostDownloadManager::class, HostSmsManager::class])
class AppHost {
    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    private val commands = LinkedBlockingQueue<String>()

    private fun say(line: String) = synchronized(out) { out.println(line) }

    @Test
    fun run() {
        val phone = HostPhone(::say)
        Thread.setDefaultUncaughtExceptionHandler { t, e -> say("crash: in ${t.name}: $e"); e.printStackTrace(); phone.crash = e }
        phone.open()
        thread(isDaemon = true, name = "host-stdin") {
            val input = System.`in`.bufferedReader(Charsets.UTF_8)
            while (true) commands.put(input.readLine() ?: break)
            commands.put("quit")
        }
        phone.runFor(1000)
        phone.shot(LAST)
        say("ready")
        while (true) {
            val line = commands.poll(50, TimeUnit.MILLISECONDS)?.trim()
            phone.turn()
            if (line.isNullOrEmpty()) continue
            val answer = try { command(phone, line) } catch (e: Exception) { e.printStackTrace(); "error ${line.substringBefore(' ')}: $e" }
            phone.runFor(200)
            phone.shot(LAST)
            say(answer)
            if (line == "quit") return
        }
    }

    private fun command(phone: HostPhone, line: String): String {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        phone.system.dialogShowing?.takeIf { verb == "tap" || verb == "touch" || verb == "type" || verb == "scroll" }?.let {
            return "error $verb: the system's permission dialog for $it covers the app (grant / deny)"
        }
        return when (verb) {
            "tap" -> phone.tap(rest)
            "touch" -> rest.split(' ').mapNotNull(String::toFloatOrNull).takeIf { it.size == 2 }
                ?.let { (x, y) -> phone.touch(x, y) } ?: "error touch: X Y in pixels of the screen shot"
            "type" -> {
                val label = if (rest.startsWith('"')) rest.drop(1).substringBefore('"') else rest.substringBefore(' ')
                val text = (if (rest.startsWith('"')) rest.drop(1).substringAfter('"') else rest.substringAfter(' ', "")).trim()
                phone.type(label, text)
            }
            "scroll" -> phone.scroll(rest)
            "grant" -> phone.system.answer(grant = true)
            "deny" -> phone.system.answer(grant = false)
            "camera" -> phone.camera(File(rest))
            "shot" -> "ok shot ${phone.shot(File(rest)).absolutePath}"
            "wait" -> { phone.runFor(rest.toLong()); "ok wait $rest" }
            "texts" -> "ok texts: " + phone.texts().joinToString(" | ")
            "quit" -> "ok quit"
            else -> "error $verb: unknown command (tap, touch, type, scroll, grant, deny, camera, shot, wait, texts, quit)"
        }
    }

    private companion object {
        val LAST = File("target/host/last.png")
    }
}
