package com.belvetec.ang.onebuck

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.handler.AppLocaleManager

class OneBuckAppsActivity : ComponentActivity() {

    /**
     * Set by the screen whenever the app set changes, and cleared once the service restart has
     * been requested.
     */
    private var changed = false

    override fun attachBaseContext(newBase: Context) {
        // Wrapping here applies the app's chosen locale to every resource this activity loads,
        // including the composed screen.
        super.attachBaseContext(AppLocaleManager.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status bar stays transparent so content draws behind it, while the navigation bar
        // keeps a fixed dark color.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#0C1F17")),
        )
        setContent {
            AppsScreen(
                onBack = remember(this) { ::finish },
                onChanged = remember(this) { { changed = true } },
            )
        }
    }

    // Если набор приложений менялся — перезапускаем сервис.
    override fun onPause() {
        super.onPause()
        if (changed) {
            // The flag is cleared before the restart, so repeated pauses without new changes do
            // not restart the service again.
            changed = false
            LauncherManager.restartService(this)
        }
    }
}
