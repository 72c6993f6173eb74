// Stand-in for the tunnel device under Robolectric (where VpnService.Builder.establish() returns
// null): establish() hands out the read end of a pipe, as a phone hands out the tun device, and
// keeps the builder whose interface it stands for in [established].
// Named in src/test/resources/robolectric.properties (shadows=).
package tunneldevice

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /** The write end, kept open as long as the device is. */
    private var other: ParcelFileDescriptor? = null

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        established = builder
        val pipe = ParcelFileDescriptor.createPipe()
        other = pipe[1]
        return pipe[0]
    }

    companion object {
        var established: VpnService.Builder? = null
    }
}
