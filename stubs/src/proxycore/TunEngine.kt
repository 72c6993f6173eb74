// Stand-in for the tunnel engine (native code on a phone that moves the tunnel device's packets to
// the core's socks inbound): it accepts the device's descriptor and the socks port, nothing else.
package proxycore

object TunEngine {
    @Volatile
    var socksPort: Int = 0
        private set

    fun start(fd: Int, socksPort: Int) {
        this.socksPort = socksPort
    }

    fun stop() {
        socksPort = 0
    }
}
