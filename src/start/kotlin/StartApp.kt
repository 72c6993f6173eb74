// The start (mvn -q -Pstart test [-Dlink=URL] [-Dtoggles=N]): the host's part only. Starts
// OneBuckActivity as a launcher does (or with a VIEW intent for the link), lets it settle, taps the
// toggle N times (settling after each), prints the screen's state and writes target/start.png. As the
// system, it answers the VPN consent with OK and runs the tunnel service with each intent sent to it.
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.TunnelVpnService
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.onebuck.OneBuckActivity
import com.belvetec.ang.onebuck.OneBuckViewModel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    private var service: ServiceController<TunnelVpnService>? = null
    private var startId = 0

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClassName(context, OneBuckActivity::class.java.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<OneBuckActivity>(intent).use { scenario ->
            val settleMs = System.getProperty("settleMs")?.toLongOrNull() ?: 8000
            settle(settleMs, scenario)
            repeat(Integer.getInteger("toggles", 0)) { tap ->
                scenario.onActivity { it.toggle() }
                settle(settleMs, scenario)
                scenario.onActivity { println("After tap ${tap + 1}: ${ViewModelProvider(it)[OneBuckViewModel::class.java].state.value}") }
            }
            scenario.onActivity { activity ->
                val state = ViewModelProvider(activity)[OneBuckViewModel::class.java].state.value
                println("One Buck screen state: $state")
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                val file = File("target/start.png").absoluteFile
                file.parentFile.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: $file")
            }
        }
    }

    /** Runs the main looper while background work (imports, downloads) finishes, acting as the system. */
    private fun settle(millis: Long, scenario: ActivityScenario<OneBuckActivity>) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            scenario.onActivity { activity ->
                // VPN consent (prepare's intent has no action) is granted; permission requests stay unanswered.
                shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == null }
                    ?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent()) }
                shadowOf(activity.application).nextStartedService?.let { intent ->
                    val controller = service ?: Robolectric.buildService(TunnelVpnService::class.java, intent).create().also { service = it }
                    controller.withIntent(intent).startCommand(0, ++startId)
                    println("Tunnel service started with $intent; socks 127.0.0.1:" +
                        CoreServiceManager.socksPort + " user " +
                        MmkvManager.decodeSettingsString("pref_socks_username") + " password " + MmkvManager.decodeSettingsString("pref_socks_password"))
                }
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
