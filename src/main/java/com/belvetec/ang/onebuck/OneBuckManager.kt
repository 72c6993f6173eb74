package com.belvetec.ang.onebuck

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Manages the OneBuck subscription, first-launch defaults and the local proxy credentials.
 */
object OneBuckManager {

    const val SUPPORT_URL = "https://t.me/example_support"
    const val CHANNEL_URL = "https://t.me/example_channel"
    const val SUPPORT_EMAIL = "support@provider.example"
    const val SITE_URL = "https://provider.example"

    internal const val REPORT_URL = "https://pay.provider.example/app/report"
    internal const val GEO_BASE_URL = "https://sub.provider.example/geo"

    private const val SUB_REMARKS = "One Buck VPN"
    internal const val MAIN_SUB_HOST = "sub.provider.example"
    private val SUBSCRIPTION_HOSTS = setOf(
        MAIN_SUB_HOST,
        "203.0.113.20:8443",
        "203.0.113.10:8443",
    )
    private val RESERVE_BASES = listOf(
        "https://203.0.113.10:8443",
        "https://203.0.113.20:8443",
    )
    internal const val SUB_UPDATE_MINUTES = 720L

    private const val KEY_SUB_ID = "onebuck_sub_id"
    private const val KEY_EXPIRE = "onebuck_expire" // epoch millis; -1 = no expiry; 0 = unknown
    private const val KEY_REFRESHED = "onebuck_refreshed" // epoch millis
    private const val KEY_GEO_UPDATED = "onebuck_geo_updated"
    internal const val GEO_REFRESH_MILLIS = 24L * 60L * 60L * 1000L
    private const val KEY_HWID = "onebuck_hwid"
    private const val KEY_FALLBACK = "onebuck_sub_fallback"
    private const val KEY_DEFAULTS_VERSION = "onebuck_defaults_version"
    private const val DEFAULTS_VERSION = 1

    private val BOT_LANGUAGES = setOf("ru", "en", "tr", "tk")
    private val RUSSIAN_SPEAKING = setOf(
        "ru", "be", "uk", "kk", "uz", "ky", "tg", "hy", "az", "ka", "tk"
    )

    /** User agent sent with the app's own requests. */
    val USER_AGENT = "OneBuckVPN/1.0.13 (Android)"

    /** Shared HTTP client. */
    internal val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Same client with short timeouts, so an unreachable address is given up quickly. */
    private val quickHttp: OkHttpClient by lazy {
        http.newBuilder()
            .connectTimeout(9, TimeUnit.SECONDS)
            .readTimeout(9, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    fun botUrl(lang: String) =
        "https://t.me/example_bot?start=app_android_${if (lang in BOT_LANGUAGES) lang else "en"}"

    fun buyUrl(lang: String) = when (lang) {
        "en" -> "$SITE_URL/en/#tariffs"
        "tr" -> "$SITE_URL/tr/#tariffs"
        "tk" -> "$SITE_URL/tk/#tariffs"
        else -> "$SITE_URL/#tariffs"
    }

    fun accountUrl(lang: String) =
        "https://pay.provider.example/account?l=${if (lang in setOf("en", "tr", "tk")) lang else "ru"}"

    /** First-launch defaults, bundled geo files, server names and local proxy credentials. */
    fun init(context: Context) {
        // Defaults are applied once per DEFAULTS_VERSION; raising the constant applies them again
        // on the next launch.
        if (MmkvManager.decodeSettingsInt(KEY_DEFAULTS_VERSION, 0) < DEFAULTS_VERSION) {
            applyDefaults(context)
            // Stored only after applyDefaults returns, so defaults are retried on the next launch
            // if it throws.
            MmkvManager.encodeSettings(KEY_DEFAULTS_VERSION, DEFAULTS_VERSION)
        }
        installBundledGeo(context)
        localizeServerNames(context)
        // The user's own credentials are kept; random values are generated only when
        // either of them is missing.
        ensureLocalProxyPassword()
    }

    /** Makes sure the local proxies have a username and a password. */
    private fun ensureLocalProxyPassword() {
        if (MmkvManager.decodeSettingsString("pref_socks_username")?.isNotBlank() == true &&
            MmkvManager.decodeSettingsString("pref_socks_password")?.isNotBlank() == true
        ) return
        MmkvManager.encodeSettings("pref_socks_username", randomToken(12))
        MmkvManager.encodeSettings("pref_socks_password", randomToken(24))
    }

    private fun randomToken(length: Int): String {
        val bytes = ByteArray(length)
        java.security.SecureRandom().nextBytes(bytes)
        // Each byte becomes two hex digits, so length bytes give 2*length characters and take()
        // keeps the first half; 12 bytes yield a 12-character token drawn from 6 bytes of
        // randomness.
        return bytes.joinToString("") { "%02x".format(it) }.take(length)
    }

    /** Force every local proxy inbound to listen on loopback with the shared credentials. */
    fun lockLocalProxies(config: com.google.gson.JsonObject) {
        val user = MmkvManager.decodeSettingsString("pref_socks_username")?.trim().orEmpty()
        val pass = MmkvManager.decodeSettingsString("pref_socks_password")?.trim().orEmpty()
        // With no stored credentials the inbounds are left unchanged rather than given empty
        // accounts.
        if (user.isEmpty() || pass.isEmpty()) return
        val inbounds = config.get("inbounds")?.takeIf { it.isJsonArray }?.asJsonArray ?: return
        inbounds.forEach { element ->
            val inbound = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            val protocol = inbound.get("protocol")?.takeIf { it.isJsonPrimitive }?.asString
            // Only socks and http inbounds are changed; other protocols are left as they are.
            if (protocol != "socks" && protocol != "http") return@forEach
            inbound.addProperty("listen", "127.0.0.1")
            val settings = inbound.get("settings")
                ?.takeIf { it.isJsonObject }?.asJsonObject
                ?: com.google.gson.JsonObject().also { inbound.add("settings", it) }
            // HTTP inbounds get accounts only, while socks also needs auth set to password for the
            // accounts to be enforced.
            if (protocol == "socks") settings.addProperty("auth", "password")
            val accounts = com.google.gson.JsonArray()
            accounts.add(com.google.gson.JsonObject().apply {
                addProperty("user", user)
                addProperty("pass", pass)
            })
            // Replaces any existing accounts, so the shared username and password are the only
            // ones accepted.
            settings.add("accounts", accounts)
        }
    }

    private fun applyDefaults(context: Context) {
        // Uses the system locale rather than the app's own, since the app language has not been
        // chosen yet on first launch.
        val locale = Resources.getSystem().configuration.locales[0]
        when (locale.language) {
            "tk" -> AppLocaleManager.setApplicationLanguage("tk", context)
            in RUSSIAN_SPEAKING -> AppLocaleManager.setApplicationLanguage("ru", context)
        }

        // Apps listed in the bundled asset bypass the VPN.
        val packages = runCatching {
            context.assets.open("onebuck/bypass-apps.txt").bufferedReader()
                .useLines { lines -> lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toList() }
        }.getOrDefault(emptyList())
        // A missing or unreadable asset gives an empty list, which leaves the per-app proxy
        // settings unchanged.
        if (packages.isNotEmpty()) {
            MmkvManager.encodeSettings("pref_per_app_proxy", true)
            MmkvManager.encodeSettings("pref_bypass_apps", true)
            MmkvManager.encodeSettings("pref_per_app_proxy_set", packages.toMutableSet())
        }
    }

    /**
     * Copies the bundled geo snapshot while no geo update has been recorded or either file is missing.
     */
    private fun installBundledGeo(context: Context) {
        val dir = File(Utils.userAssetPath(context))
        // Bundled files are skipped only once a geo update has been recorded and both files exist;
        // otherwise the snapshot overwrites both files.
        if (MmkvManager.decodeSettingsLong(KEY_GEO_UPDATED, 0L) > 0L &&
            File(dir, "geosite.dat").exists() && File(dir, "geoip.dat").exists()
        ) return
        for ((asset, name) in listOf("ob-geosite.dat" to "geosite.dat", "ob-geoip.dat" to "geoip.dat")) {
            // Each file is copied independently, so a failure on one still lets the other be
            // installed.
            runCatching {
                context.assets.open("onebuck/$asset").use { input ->
                    File(dir, name).outputStream().use { output -> input.copyTo(output) }
                }
            }.onFailure { LogUtil.e("com.onebuck.vpn", "OneBuck: bundled geo copy failed for $name", it) }
        }
    }

    /** The start-up work that runs once the screen's view model exists: the daily geo refresh. */
    suspend fun initialLoad(app: Application, vm: OneBuckViewModel) {
        refreshGeoIfDue(app)
    }

    suspend fun refreshGeoIfDue(context: Context) {
        withContext(Dispatchers.IO) { com.belvetec.ang.onebuck.refreshGeoIfDue(context) }
    }

    fun subscriptionId(): String? {
        val id = MmkvManager.decodeSettingsString(KEY_SUB_ID) ?: return null
        // A stored id whose subscription no longer exists is treated as no subscription.
        return id.takeIf { MmkvManager.decodeSubscription(it) != null }
    }

    fun hasSubscription(): Boolean = subscriptionId()?.let { MmkvManager.decodeServerList(it).isNotEmpty() } == true

    /** Epoch-millis expiry, or null when it is unknown or there is none. */
    fun expireAt(): Long? {
        val value = MmkvManager.decodeSettingsLong(KEY_EXPIRE, 0L)
        // Both 0 (unknown) and -1 (no expiry) return null; noExpiry() tells the two apart.
        return if (value > 0L) value else null
    }

    fun noExpiry(): Boolean = MmkvManager.decodeSettingsLong(KEY_EXPIRE, 0L) < 0L

    /**
     * Accepts a bare `https://` subscription URL from our hosts, or our `onebuck://` deep link
     * (`?url=<url>` or `import/<url>`). Returns the https URL, or null.
     */
    fun extractSubscriptionUrl(text: String?): String? {
        var candidate = text?.trim() ?: return null
        if (candidate.startsWith("onebuck://", ignoreCase = true)) {
            val uri = Uri.parse(candidate)
            // The url query parameter wins over the import/ path form; a deep link with neither
            // yields null.
            candidate = uri.getQueryParameter("url")
                ?: candidate.substringAfter("import/", "").takeIf { it.isNotEmpty() }
                ?: return null
        }
        // Trimmed again because the value taken from the deep link may carry surrounding
        // whitespace.
        candidate = candidate.trim()
        if (!candidate.startsWith("https://", ignoreCase = true) || !Utils.isValidUrl(candidate)) return null
        // Only URLs whose host and port appear in SUBSCRIPTION_HOSTS are accepted, even when the
        // https URL is otherwise valid.
        if (!isOurs(Uri.parse(candidate))) return null
        return candidate
    }

    /** Lower-cased host plus an explicit port, in the form SUBSCRIPTION_HOSTS uses. */
    private fun authority(uri: Uri): String {
        val host = uri.host?.lowercase(Locale.ROOT)
        // An address without an explicit port yields the bare host, so "sub.provider.example"
        // matches while "sub.provider.example:443" would not; a URL with no host yields a string
        // starting with "null" that never matches.
        return host + if (uri.port == -1) "" else ":${uri.port}"
    }

    private fun isOurs(uri: Uri): Boolean = authority(uri) in SUBSCRIPTION_HOSTS

    fun subscriptionUrl(): String? = subscriptionId()?.let { MmkvManager.decodeSubscription(it)?.url }

    suspend fun importSubscription(context: Context, url: String): Int =
        withContext(Dispatchers.IO) { com.belvetec.ang.onebuck.importSubscription(context, url) }

    suspend fun refresh(context: Context): Int =
        withContext(Dispatchers.IO) { com.belvetec.ang.onebuck.refresh(context) }

    /** Epoch millis of the last refresh, 0 if none. */
    fun refreshedAt(): Long = MmkvManager.decodeSettingsLong(KEY_REFRESHED, 0L)

    /** Renames the subscription's servers to the localized server name. */
    fun localizeServerNames(context: Context) {
        val id = subscriptionId() ?: return
        val localized = AppLocaleManager.localizedContext(context)
        val name = localized.getString(R.string.ob_server_full)
        for (guid in MmkvManager.decodeServerList(id)) {
            val profile = MmkvManager.decodeServerConfig(guid) ?: continue
            // Only servers whose name differs are rewritten, avoiding needless writes on every
            // launch.
            if (profile.remarks == name) continue
            profile.remarks = name
            MmkvManager.encodeServerConfig(guid, profile)
        }
    }

    /** Persists the autostart preference. */
    fun setAutostart(on: Boolean) {
        MmkvManager.encodeSettings("pref_is_booted", on)
    }

    /** Assembles the diagnostic report text off the main thread. */
    suspend fun buildReport(context: Context, state: String, lines: Int = 250): String =
        withContext(Dispatchers.IO) { com.belvetec.ang.onebuck.buildReport(state, context, lines) }

    /** Submits a diagnostic report off the main thread. */
    suspend fun sendReport(context: Context, message: String, email: String, state: String): Boolean =
        withContext(Dispatchers.IO, PostReport(context, email, message, state))

    fun ensureSelected(): Boolean {
        val id = subscriptionId() ?: return false
        val servers = MmkvManager.decodeServerList(id)
        if (servers.isEmpty()) return false
        val selected = MmkvManager.selectServer
        // Keeps the user's choice while it belongs to this subscription; otherwise falls back to
        // the first server.
        if (selected == null || selected !in servers) {
            MmkvManager.selectServer = servers.first()
        }
        return true
    }

    /**
     * Device identity headers. The hwid is generated once and stored; the other values
     * come from the device build information.
     */
    fun deviceHeaders(): Map<String, String> = mapOf(
        "x-hwid" to (MmkvManager.decodeSettingsString(KEY_HWID).orEmpty().ifEmpty {
            // Generated only when no hwid is stored yet; later calls return the same stored value,
            // so the identity stays stable across requests.
            UUID.randomUUID().toString().replace("-", "")
                .also { MmkvManager.encodeSettings(KEY_HWID, it) }
        }),
        "x-device-os" to "Android",
        "x-ver-os" to Build.VERSION.RELEASE.orEmpty(),
        "x-device-model" to run {
            val maker = Build.MANUFACTURER.orEmpty().trim().replaceFirstChar {
                it.uppercase(Locale.ROOT)
            }
            val model = Build.MODEL.orEmpty().trim()
            // Prefix the maker unless the model already starts with it.
            val full = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
            // Keeps printable ASCII only, caps at 64 characters, and falls back to "Android" when
            // nothing remains, so the header value always holds at least one plain character.
            full.trim().filter { it.code in 32..126 }.take(64).ifEmpty { "Android" }
        },
    )

    /**
     * Checks that a subscription address answers. On success it remembers the mirror our
     * hosts announce and the subscription expiry from the response headers.
     */
    internal fun probe(url: String): Boolean = runCatching {
        val requestBuilder = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
        deviceHeaders().forEach { (key, value) -> requestBuilder.header(key, value) }
        quickHttp.newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) return@use false
            // The announced mirror is taken only from responses of our own hosts, so a foreign
            // address cannot set the fallback origin.
            if (isOurs(Uri.parse(url))) {
                // The server may announce a mirror; remember its https origin.
                response.header("Fallback-Url")?.let { announced ->
                    val parsed = Uri.parse(announced)
                    // Only the https scheme and authority are kept; any path or query in the
                    // announced value is dropped, and fallbackUrls later appends the original
                    // path.
                    if (parsed.scheme == "https" && !parsed.authority.isNullOrEmpty()) {
                        MmkvManager.encodeSettings(KEY_FALLBACK, "https://${parsed.authority}")
                    }
                }
            }
            // subscription-userinfo carries expire=<unix seconds>; 0 or less means no expiry.
            response.header("subscription-userinfo")?.let { userinfo ->
                val expireSeconds = userinfo.split(";")
                    .map { it.trim() }
                    .firstOrNull { it.startsWith("expire=") }
                    ?.substringAfter("=")
                    ?.toLongOrNull()
                if (expireSeconds != null) {
                    MmkvManager.encodeSettings(
                        KEY_EXPIRE,
                        if (expireSeconds > 0L) expireSeconds * 1000L else -1L,
                    )
                }
            }
            true
        }
    }.getOrElse {
        LogUtil.e("com.onebuck.vpn", "OneBuck: subscription address did not answer: ${Uri.parse(url).host}", it)
        false
    }

    /**
     * Alternative addresses for one of our subscription URLs: the announced mirror and the reserve
     * bases, each with the original path and query. Empty for foreign URLs.
     */
    fun fallbackUrls(url: String): List<String> {
        val uri = Uri.parse(url)
        if (!isOurs(uri)) return emptyList()
        val announced = MmkvManager.decodeSettingsString(KEY_FALLBACK)?.takeIf { it.startsWith("https://") }
        // The encoded path and query are reused as they are, so percent-escapes in the original
        // URL survive unchanged on each alternative address.
        val pathAndQuery = uri.encodedPath.orEmpty() + uri.encodedQuery?.let { "?$it" }.orEmpty()
        // The announced mirror comes first, then the reserve bases; duplicates are removed and any
        // base with the same authority as the original URL is skipped, so a retry never hits the
        // address that just failed.
        return (listOfNotNull(announced) + RESERVE_BASES).distinct()
            .filter { authority(Uri.parse(it)) != authority(uri) }
            .map { it + pathAndQuery }
    }

    fun fallbackUrl(url: String): String? = fallbackUrls(url).firstOrNull()
}
