// Stand-in for the tunnel engine (native code on a phone that moves the tunnel device's packets to
// the core's socks inbound): it accepts the device's descriptor and keeps its settings, nothing else.
package proxycore

object TunEngine {
    /** socks port, MTU, v2 engine on/off, log level, read/write timeout (s); null when stopped. */
    @Volatile
    var running: List<Any>? = null
        private set

    fun start(fd: Int, socksPort: Int, mtu: Int, v2: Boolean, logLevel: String, rwTimeout: Int) {
        running = listOf(socksPort, mtu, v2, logLevel, rwTimeout)
    }

    fun stop() {
        running = null
    }
}
