// Stand-in for the Teldalio backend (stubs/server): serves the Backend over HTTPS on port 443 for every host
// the code names (stubs/hosts points them here), with the certificate in stubs/tls. Not part of the app.
package pro.teldalio.stubs

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubServer(val backend: Backend = Backend(), private val dir: File = File(System.getProperty("teldalio.stubs", "stubs"))) {
    private var server: MockWebServer? = null

    fun start(port: Int = 443): StubServer {
        val password = "teldalio-stub".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "tls/server.p12").inputStream().use { load(it, password) } }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        // Another checkout's server may hold the port for a while: wait for it rather than fail.
        val deadline = System.currentTimeMillis() + 180_000
        while (true) {
            val candidate = MockWebServer()
            candidate.useHttps(context.socketFactory, false)
            candidate.protocols = listOf(Protocol.HTTP_1_1)
            candidate.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // MockWebServer keeps every request for takeRequest(); drop them so a long run stays small.
                    while (candidate.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                    return backend.handle(Req(request))
                }
            }
            try {
                candidate.start(InetAddress.getByName("127.0.0.1"), port)
                server = candidate
                return this
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(1000)
            }
        }
    }

    fun stop() { server?.shutdown(); server = null }

    companion object {
        private var shared: StubServer? = null

        /**
         * Starts the one server of a test JVM on first use. Robolectric loads test classes once per
         * sandbox, so the server is kept by the JVM's own class loader.
         */
        fun ensureStarted() {
            ClassLoader.getSystemClassLoader().loadClass(StubServer::class.java.name).getMethod("startShared").invoke(null)
        }

        @JvmStatic
        @Synchronized
        fun startShared() {
            if (shared == null) shared = StubServer().start()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            StubServer().start()
            println("Teldalio replacement server: https://messenger-api.example (and the other hosts in stubs/hosts) on 127.0.0.1:443")
            Thread.currentThread().join()
        }
    }
}
