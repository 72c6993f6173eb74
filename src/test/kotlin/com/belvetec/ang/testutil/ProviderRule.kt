package com.belvetec.ang.testutil

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/**
 * The provider's hosts for a test: a MockWebServer on 127.0.0.1:443 (the hosts file given to the
 * test JVM maps the example hosts there) presenting the build's test certificate for them, which the
 * test JVM trusts (target/test-tls, made by tools/android-resources.sh). [handler] answers by host
 * and path.
 */
class ProviderRule(var handler: (host: String, path: String) -> MockResponse = { _, _ -> MockResponse().setResponseCode(404) }) :
    ExternalResource() {
    val server = MockWebServer()
    val requests = mutableListOf<RecordedRequest>()

    override fun before() {
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("server.p12").inputStream()
            .use { keys.load(it, "changeit".toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, "changeit".toCharArray()) }.keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server.useHttps(context.socketFactory, false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests.add(request) }
                return handler(request.getHeader("Host").orEmpty().substringBefore(':'), request.path.orEmpty())
            }
        }
        val loopback = InetAddress.getByName("127.0.0.1")
        // Port 443 may still be held by another test run on this machine: wait for it.
        val end = System.currentTimeMillis() + 180_000
        while (runCatching { ServerSocket(443, 1, loopback).close() }.isFailure && System.currentTimeMillis() < end) {
            Thread.sleep(200)
        }
        server.start(loopback, 443)
    }

    override fun after() = server.shutdown()
}
