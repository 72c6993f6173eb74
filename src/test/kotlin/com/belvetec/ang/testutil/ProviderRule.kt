package com.belvetec.ang.testutil

import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.rules.ExternalResource

/**
 * The provider's hosts for a test: a MockWebServer on 127.0.0.1:443 (the hosts file given to the
 * test JVM maps the example hosts there) with a certificate for them, trusted through the
 * javax.net.ssl trust store properties before any client is built. [handler] answers by host and path.
 */
class ProviderRule(var handler: (host: String, path: String) -> MockResponse = { _, _ -> MockResponse().setResponseCode(404) }) :
    ExternalResource() {
    val server = MockWebServer()
    val requests = mutableListOf<RecordedRequest>()

    override fun before() {
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests.add(request) }
                return handler(request.getHeader("Host").orEmpty().substringBefore(':'), request.path.orEmpty())
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun after() = server.shutdown()

    companion object {
        /**
         * One certificate for the whole JVM, kept in a system property because Robolectric loads this
         * class once per sandbox while the platform reads the trust store only once.
         */
        private val serverCertificates: HandshakeCertificates
            get() = synchronized(System.getProperties()) {
                val pem = System.getProperty("test.provider.pem") ?: createTrusted()
                HandshakeCertificates.Builder().heldCertificate(HeldCertificate.decode(pem)).build()
            }

        private fun createTrusted(): String {
            val certificate = HeldCertificate.Builder()
                .addSubjectAlternativeName("sub.provider.example")
                .addSubjectAlternativeName("mirror.provider.example")
                .addSubjectAlternativeName("pay.provider.example")
                .addSubjectAlternativeName("vpn-updates.example")
                .build()
            val store = File.createTempFile("trust", ".p12").also { it.deleteOnExit() }
            val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            keyStore.setCertificateEntry("provider", certificate.certificate)
            store.outputStream().use { keyStore.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            return (certificate.certificatePem() + certificate.privateKeyPkcs8Pem())
                .also { System.setProperty("test.provider.pem", it) }
        }
    }
}
