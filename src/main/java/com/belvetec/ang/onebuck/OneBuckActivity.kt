/*
 * Hosts the one-screen VPN interface. It builds the user actions in onCreate and routes each one
 * to the view model, an activity-result launcher or a system settings screen. Share and view
 * intents, clipboard text and scanner results all end up in vm.importFrom. toggle either opens a
 * renewal link, stops the tunnel, or asks for VPN consent before vm.startVpn. The language field
 * is shared state: the language action sets it, which recomposes the UI with a localized context
 * and also picks the resources used for toasts.
 */
package com.belvetec.ang.onebuck

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.ui.ScannerActivity
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.util.LogUtil
import java.util.Locale

/**
 * Тонкий хост: запрашивает разрешения и включает edge-to-edge.
 */
class OneBuckActivity : ComponentActivity() {

    internal val vm: OneBuckViewModel by viewModels()
    /**
     * Null means no explicit language has been chosen on this screen. It is held in Compose state,
     * so assigning it recomposes setContent and recomputes uiContext.
     */
    private var language by mutableStateOf<String?>(null)

    /**
     * Launched by toggle with the consent intent from VpnService.prepare. Only RESULT_OK starts
     * the tunnel; cancelling or any other result shows the denial toast.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) vm.startVpn() else toast(R.string.ob_vpn_denied)
    }
    private val scanner = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) {
            // If the result has no data or no "SCAN_RESULT" extra, null is passed on to
            // importFrom.
            vm.importFrom(res.data?.getStringExtra("SCAN_RESULT"))
        }
    }
    /** Android 13+: запрос разрешения на уведомления. */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* результат не используется */ }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the context before the activity's resources exist, so the stored app language
        // applies from the first frame.
        super.attachBaseContext(AppLocaleManager.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#0C1F17")),
        )
        // Runs before handleIntent, so a link that launches the activity is imported only after
        // the manager is set up.
        OneBuckManager.init(applicationContext)
        handleIntent(intent)
        askNotifications()
        // Arguments are positional and must follow the ObActions constructor order. The last
        // lambda receives a language code, saves it through AppLocaleManager, then stores it in
        // language to trigger recomposition.
        val actions = ObActions(
            ToggleAction(this),
            OpenUrlAction(this),
            PasteLinkAction(this),
            { scanner.launch(Intent(this, ScannerActivity::class.java)) },
            RefreshSubscriptionAction(vm),
            { startActivity(Intent(this, MainActivity::class.java)) },
            RequestBatteryUnrestrictedAction(this),
            OpenBatterySettingsAction(this),
            BackgroundAskedAction(vm),
            SendReportAction(vm),
            OpenAlwaysOnAction(this),
            { startActivity(Intent(this, OneBuckAppsActivity::class.java)) },
            InstallUpdateAction(vm),
            { vm.checkUpdate() },
            ConfirmImportAction(vm),
            { code ->
                AppLocaleManager.setApplicationLanguage(code, this)
                language = code
            },
        )
        setContent {
            val base = LocalContext.current
            val configuration = LocalConfiguration.current
            // Rebuilt only when language or the configuration changes. For example, code "de"
            // gives a context with a German locale, while null keeps the activity's own context.
            val uiContext = remember(language, configuration) {
                language?.let { code -> localizedContext(base, code) } ?: base
            }
            val uiConfiguration = uiContext.resources.configuration
            // Overrides both locals so string lookups and configuration reads inside Screens see
            // the chosen locale.
            CompositionLocalProvider(
                LocalContext provides uiContext,
                LocalConfiguration provides uiConfiguration,
            ) {
                Screens(actions)
            }
        }
    }

    /** Экран: состояние, сообщения модели и снекбар для них. */
    @Composable
    private fun Screens(actions: ObActions) {
        val state by vm.state.collectAsStateWithLifecycle()
        // Keeps the State object itself, not just its value, so ShowMessage can read the current
        // message when it runs.
        val messageState = vm.message.collectAsStateWithLifecycle()
        val message by messageState
        val snack = remember { SnackbarHostState() }
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()

        // The effect is keyed only on message. It restarts each time the model publishes a
        // different message, and the running instance is cancelled.
        LaunchedEffect(message, ShowMessage(messageState, this, scope, snack, ctx))

        OneBuckApp(state, snack, actions)
    }

    /** При возврате на экран перечитывает исключение из оптимизации батареи и состояние сервиса. */
    override fun onResume() {
        super.onResume()
        // The check `!= false` treats a missing PowerManager as unrestricted, so null yields true.
        vm.setBatteryUnrestricted(
            getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(packageName) != false
        )
        vm.onResume()
    }

    /** Открывает системные настройки VPN и показывает подсказку про «Всегда включён». */
    internal fun openAlwaysOn() {
        // If no activity handles the settings action, startActivity throws. The error is logged
        // and no hint toast is shown.
        runCatching { startActivity(Intent("android.settings.VPN_SETTINGS")) }
            .onSuccess { toast(R.string.ob_always_on_howto) }
            .onFailure { LogUtil.e("com.onebuck.vpn", "OneBuck: VPN settings unavailable", it) }
    }

    /**
     * Сначала прямой запрос исключения из оптимизации батареи,
     * затем общий список как запасной вариант.
     */
    internal fun requestBatteryUnrestricted() {
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName"),
        )
        // recoverCatching tries the general list only when the direct request throws. onFailure
        // logs only if both attempts fail.
        runCatching { startActivity(direct) }
            .recoverCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            .onFailure { LogUtil.e("com.onebuck.vpn", "OneBuck: battery settings unavailable", it) }
    }

    /** Открывает общий список оптимизации батареи. */
    internal fun openBatterySettings() {
        runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            .onFailure { LogUtil.e("com.onebuck.vpn", "OneBuck: battery settings unavailable", it) }
    }

    /** Новый интент на уже открытый экран: ссылка → импорт. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // SEND reads the shared text extra and VIEW reads the data URI. A null intent, any other
        // action, or a missing value returns without importing.
        val link = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        } ?: return
        // fromLink = true marks external links, as opposed to paste or scan imports, which use the
        // default.
        vm.importFrom(link, fromLink = true)
    }

    /** Единый тумблер: работающий тоннель → выключить; иначе запустить (разрешение VPN → тоннель). */
    internal fun toggle() {
        val expire = vm.state.value.expireAt
        // An expired subscription blocks starting but not stopping a running tunnel. For example,
        // with expireAt = 1000 and now = 2000, OFF, FAILED and CONNECTING open the bot link, while
        // ON falls through to stopVpn.
        if (expire != null && expire < System.currentTimeMillis() && vm.state.value.vpn != VpnState.ON) {
            // Takes the first locale of the app-localized context, for example "ru", so the bot
            // link matches the stored app language.
            val language = AppLocaleManager.localizedContext(this).resources.configuration.locales[0].language
            openUrl(OneBuckManager.botUrl(language))   // подписка завершилась → продлить
            return
        }
        when (vm.state.value.vpn) {
            VpnState.ON, VpnState.CONNECTING -> vm.stopVpn()
            VpnState.OFF, VpnState.FAILED -> {
                // Clears the previous failure before each new attempt, so a stale error is not
                // shown while reconnecting.
                vm.clearFailure()
                // A non-null intent means the user must still grant consent, so start happens in
                // the vpnPermission callback.
                val intent = VpnService.prepare(this)   // null — разрешение уже выдано
                if (intent != null) vpnPermission.launch(intent) else vm.startVpn()
            }
        }
    }

    internal fun pasteLink() {
        val clipboard = getSystemService(ClipboardManager::class.java)
        // Only the first clip item is read and converted to text. A missing clipboard or an empty
        // clip gives null to importFrom.
        val text = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        vm.importFrom(text)
    }

    internal fun openUrl(url: String) {
        // Parsing does not validate the URL. A link that no app can open is only logged.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { LogUtil.e("com.onebuck.vpn", "OneBuck: no app to open a link", it) }
    }

    private fun askNotifications() {
        // Runtime permission exists only from Android 13. The request is skipped when it is
        // already granted, and its result is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Resolves the text with uiResources, so the toast follows the language chosen in the UI
     * rather than only the context locale.
     */
    private fun toast(res: Int) =
        Toast.makeText(this, uiResources().getString(res), Toast.LENGTH_LONG).show()

    /** Тосты создаются вне `setContent`, поэтому используют тот же явно заданный язык, что и UI. */
    private fun uiResources() =
        language?.let { localizedContext(this, it).resources } ?: resources

    private fun localizedContext(base: Context, code: String): Context {
        // Copies the configuration so the base context's own configuration is not changed. For
        // example, "pt-BR" sets a Brazilian Portuguese locale list of one entry.
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocales(LocaleList(Locale.forLanguageTag(code)))
        return LocalizedContext(base, base.createConfigurationContext(configuration).resources)
    }
}
