// The start (mvn -q -Pstart test [-Dlink=URL]): the host's part only. Starts OneBuckActivity as a
// launcher does (or with a VIEW intent for the link), lets it settle, prints the screen's state and
// writes target/start.png.
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.onebuck.OneBuckActivity
import com.belvetec.ang.onebuck.OneBuckViewModel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClassName(context, OneBuckActivity::class.java.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<OneBuckActivity>(intent).use { scenario ->
            settle(System.getProperty("settleMs")?.toLongOrNull() ?: 8000)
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

    /** Runs the main looper while background work (imports, downloads) finishes. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
