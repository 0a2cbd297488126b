// Stand-in for the relay server and the computer behind it: the program. Standard input acts as
// the computer (one command a line, `help` lists them); everything it does and every frame the
// phones send is printed.
package cn.brisaren.relay

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream

object RelayMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
        val relay = RelayStandIn(RelayOptions.from(args)) { synchronized(out) { out.println(it) } }.start()
        Runtime.getRuntime().addShutdownHook(Thread { relay.close() })
        relay.say("type help for the commands")
        val input = System.`in`.bufferedReader(Charsets.UTF_8)
        while (true) {
            val line = input.readLine() ?: break
            relay.run(line)
            if (line.trim() == "quit") {
                relay.close()
                System.exit(0)
            }
        }
        // Started with no terminal (standard input at its end): keep serving until killed.
        relay.say("standard input closed; serving until stopped")
        Thread.currentThread().join()
    }
}
