package com.belvetec.ang.ui.base

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.ui.compose.ThemeManager

/** A general screen: the app language, edge-to-edge and ThemeManager's theme around [ScreenContent]. */
abstract class BaseComponentActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocaleManager.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ThemeManager.AppTheme { ScreenContent() }
        }
    }

    @Composable
    abstract fun ScreenContent()
}
