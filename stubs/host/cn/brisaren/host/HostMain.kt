// The start of the host that plays the Android system for the app (a stand-in for a device):
// `mvn -q test-compile exec:exec@app` runs this on the test class path, outside surefire (which
// hands no standard input to its JVMs). It runs AppHost, the Robolectric-hosted device, with JUnit.
// System properties it reads:
//   host.classpath          extra class path entries (the androidx.test monitor classes of the AAR)
//   app.trustStorePassword  password of javax.net.ssl.trustStore (the relay stand-in's), default changeit
package cn.brisaren.host

import java.io.File
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

object HostMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Robolectric's sandbox reads its class path from java.class.path.
        System.getProperty("host.classpath")?.let { extra ->
            System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + extra)
        }
        val password = System.getProperty("app.trustStorePassword")?.takeUnless { it.isEmpty() || it.startsWith("\${") } ?: "changeit"
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        val result = JUnitCore().run(AppHost::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
