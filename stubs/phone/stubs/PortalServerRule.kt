/*
 * Starts the stand-in company server (stubs/server/PortalServer.java, compiled with the tests) as
 * its own process on 127.0.0.1:443 for one test or one start, fresh from its data file, and stops it.
 */
package stubs

import java.io.File
import org.junit.rules.ExternalResource

class PortalServerRule : ExternalResource() {
    private var process: Process? = null

    public override fun before() {
        val log = File("target/portal/server.log")
        process = ProcessBuilder(
            ProcessHandle.current().info().command().get(), "-cp", "target/test-classes", "PortalServer",
            "stubs/server/portal-data.txt", "target/portal/server.p12", "changeit",
        ).redirectErrorStream(true).redirectOutput(log).start()
        val deadline = System.currentTimeMillis() + 30_000
        while (!log.readText().contains("PortalServer ready")) {
            check(process!!.isAlive && System.currentTimeMillis() < deadline) { "PortalServer: ${log.readText()}" }
            Thread.sleep(50)
        }
    }

    public override fun after() {
        process?.destroy()
        process?.waitFor()
    }

    /** What the server has answered so far, a line a request. */
    fun requests(): List<String> = File("target/portal/server.log").readLines().drop(1)
}
