/*
 * Draws the settings page as one scrolling column of eight collapsible groups. Each control reads
 * and assigns a variable delegated to MmkvManager under a preference key with a default value.
 * Values combined from the mode, the tunnel switch and the local proxy switch decide which
 * controls are enabled, and a few callbacks change related keys together. The view model provides
 * loading and availability flags, screens observatory input before it is stored, and handles root
 * requests. Closing the screen and opening outside pages are left to the host through lambdas.
 */
package com.belvetec.ang.ui.settings

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.CollapsiblePreferenceGroupHeader
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsEditItem
import com.belvetec.ang.ui.compose.SettingsListItem
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.SettingsSwitchItem
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.ui.compose.verticalScrollbar

/**
 * Takes the view model for state and checks, plus three plain lambdas for navigation. It holds no
 * Android context of its own, so any intent or activity work must come through these callbacks.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBackClick: () -> Unit,
    onModeHelpClicked: () -> Unit,
    onSystemVpnSettingsClicked: () -> Unit,
) {
    // The column's scroll modifier and its scrollbar modifier both use this one scroll state, so
    // the scrollbar follows the same position the content scrolls to.
    val scrollState = rememberScrollState()
    // Both view model flows are collected with lifecycle awareness, so collection pauses while the
    // screen is below the started state. isLoading feeds the top bar. systemVpnSettingsAvailable
    // decides whether the system VPN settings entry is composed in the advanced group.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val systemVpnSettingsAvailable by viewModel.systemVpnSettingsAvailable.collectAsStateWithLifecycle()

    // Collapsible group expansion state
    var uiExpanded by rememberSaveable { mutableStateOf(true) }
    // rememberSaveable keeps each group's open or closed flag across activity recreation such as
    // rotation. Mux, fragment and observatory start collapsed, and the other five groups start
    // expanded.
    var vpnExpanded by rememberSaveable { mutableStateOf(true) }
    var coreExpanded by rememberSaveable { mutableStateOf(true) }
    var muxExpanded by rememberSaveable { mutableStateOf(false) }
    var fragmentExpanded by rememberSaveable { mutableStateOf(false) }
    var observatoryExpanded by rememberSaveable { mutableStateOf(false) }
    var advancedExpanded by rememberSaveable { mutableStateOf(true) }
    var modeExpanded by rememberSaveable { mutableStateOf(true) }

    // Read preferences
    var localDnsEnabled by MmkvManager.rememberMmkvBool("pref_local_dns_enabled", false)
    // Each rememberMmkvBool or rememberMmkvString call gives a delegate for the named key and
    // default. Reads return the delegate's current value, and assignments inside the callbacks go
    // back through it. Changing a key string here points the control at a different stored entry,
    // and the default is what the control shows until something is stored.
    var fakeDnsEnabled by MmkvManager.rememberMmkvBool("pref_fake_dns_enabled", false)
    var appendHttpProxy by MmkvManager.rememberMmkvBool("pref_append_http_proxy", false)
    var vpnDns by MmkvManager.rememberMmkvString("pref_vpn_dns", "")
    // List-backed preferences such as bypass LAN ("1") and the interface address index ("0") are
    // kept as strings. SettingsListItem matches selectedValue against its string entry values.
    var vpnBypassLan by MmkvManager.rememberMmkvString("pref_vpn_bypass_lan", "1")
    var vpnInterfaceAddressConfigIndex by MmkvManager.rememberMmkvString("pref_vpn_interface_address_config_index", "0")
    var vpnMtu by MmkvManager.rememberMmkvString("pref_vpn_mtu", "")

    var muxEnabled by MmkvManager.rememberMmkvBool("pref_mux_enabled", false)
    // The mux concurrency values stay raw strings, as typed. Only the XUDP value is parsed in this
    // screen, to decide whether the QUIC option is enabled.
    var muxConcurrency by MmkvManager.rememberMmkvString("pref_mux_concurrency", "8")
    var muxXudpConcurrency by MmkvManager.rememberMmkvString("pref_mux_xudp_concurrency", "8")
    var muxXudpQuic by MmkvManager.rememberMmkvString("pref_mux_xudp_quic", "reject")

    var fragmentEnabled by MmkvManager.rememberMmkvBool("pref_fragment_enabled", false)
    // Fragment length and interval defaults are range texts such as "50-100". They are stored
    // exactly as typed, with no parsing or checking here.
    var fragmentPackets by MmkvManager.rememberMmkvString("pref_fragment_packets", "tlshello")
    var fragmentLength by MmkvManager.rememberMmkvString("pref_fragment_length", "50-100")
    var fragmentInterval by MmkvManager.rememberMmkvString("pref_fragment_interval", "10-20")
    var fragmentMaxsplit by MmkvManager.rememberMmkvString("pref_fragment_maxsplit", "10")

    // Observatory (health check)
    var observatoryLeastPingInterval by MmkvManager.rememberMmkvString("pref_observatory_least_ping_interval", "3m")
    // Observatory durations carry their unit in the text, such as "3m" or "30s". Edits to these
    // and to the sampling count are stored only after the view model's validators return a value.
    var observatoryLeastLoadInterval by MmkvManager.rememberMmkvString("pref_observatory_least_load_interval", "5m")
    var observatoryLeastLoadMethod by MmkvManager.rememberMmkvString("pref_observatory_least_load_method", "HEAD")
    var observatoryLeastLoadSampling by MmkvManager.rememberMmkvString("pref_observatory_least_load_sampling", "2")
    var observatoryLeastLoadTimeout by MmkvManager.rememberMmkvString("pref_observatory_least_load_timeout", "30s")

    // The mode is compared below with the exact string "VPN". Any other value, including a
    // different letter case, counts as not VPN and disables every VPN-only control.
    var mode by MmkvManager.rememberMmkvString("pref_mode", "VPN")
    // The two root switches are set true directly only when RootManager already reports cached
    // root. Otherwise they wait for the view model's grant callback.
    var rootModeEnabled by MmkvManager.rememberMmkvBool("pref_root_mode_enabled", false)
    var rootLanSharing by MmkvManager.rememberMmkvBool("pref_root_lan_sharing", false)

    var hevTunnelLoglevel by MmkvManager.rememberMmkvString("pref_hev_tunnel_loglevel", "warn")
    var hevTunnelRwTimeout by MmkvManager.rememberMmkvString("pref_hev_tunnel_rw_timeout_v2", "")
    // The tunnel switch and the local proxy switch both default to true, so with the default "VPN"
    // mode, vpnWithHev and proxyOptionsEnabled both start true.
    var useHevTunnel by MmkvManager.rememberMmkvBool("pref_use_hev_tunnel_v2", true)
    var enableLocalProxy by MmkvManager.rememberMmkvBool("pref_enable_local_proxy", true)
    var socksPort by MmkvManager.rememberMmkvString("pref_socks_port", "")
    // When the dynamic port switch is on, the manual SOCKS port field is disabled. Its stored text
    // is kept, not cleared.
    var dynamicSocksPort by MmkvManager.rememberMmkvBool("pref_dynamic_socks_port", false)
    var socksUsername by MmkvManager.rememberMmkvString("pref_socks_username", "")
    var socksPassword by MmkvManager.rememberMmkvString("pref_socks_password", "")
    var socksEnableUdp by MmkvManager.rememberMmkvBool("pref_socks_enable_udp", true)
    var proxySharingEnabled by MmkvManager.rememberMmkvBool("pref_proxy_sharing_enabled", false)

    // General settings
    var speedEnabled by MmkvManager.rememberMmkvBool("pref_speed_enabled", false)
    var confirmRemove by MmkvManager.rememberMmkvBool("pref_confirm_remove", false)
    var doubleColumnDisplay by MmkvManager.rememberMmkvBool("pref_double_column_display", false)
    var groupAllDisplay by MmkvManager.rememberMmkvBool("pref_group_all_display", false)
    // Unlike its neighbours, the language is a plain remembered state, read once from
    // decodeSettingsString, with "auto" used when that returns null. Assigning it changes only
    // this local state. The choice leaves the screen only through
    // AppLocaleManager.setApplicationLanguage in the list callback.
    var language by remember { mutableStateOf(MmkvManager.decodeSettingsString("pref_language", "auto") ?: "auto") }
    var uiModeNight by MmkvManager.rememberMmkvString("pref_ui_mode_night", "0")
    var dynamicColor by MmkvManager.rememberMmkvBool("pref_dynamic_color", true)
    var ipv6Enabled by MmkvManager.rememberMmkvBool("pref_ipv6_enabled", false)
    var preferIpv6 by MmkvManager.rememberMmkvBool("pref_prefer_ipv6", false)
    var sniffingEnabled by MmkvManager.rememberMmkvBool("pref_sniffing_enabled", true)
    var routeOnlyEnabled by MmkvManager.rememberMmkvBool("pref_route_only_enabled", false)
    var remoteDns by MmkvManager.rememberMmkvString("pref_remote_dns", "")
    var domesticDns by MmkvManager.rememberMmkvString("pref_domestic_dns", "")
    var dnsHosts by MmkvManager.rememberMmkvString("pref_dns_hosts", "")
    var coreLoglevel by MmkvManager.rememberMmkvString("pref_core_loglevel", "warning")
    var outboundDomainResolveMethod by MmkvManager.rememberMmkvString("pref_outbound_domain_resolve_method", "1")
    var isBooted by MmkvManager.rememberMmkvBool("pref_is_booted", false)
    var delayTestUrl by MmkvManager.rememberMmkvString("pref_delay_test_url", "")
    var realPingConcurrency by MmkvManager.rememberMmkvString("pref_real_ping_concurrency", "16")
    var ipApiUrl by MmkvManager.rememberMmkvString("pref_ip_api_url", "")

    // Derived state
    val isVpnMode = mode == "VPN"
    // vpnWithHev is true only in "VPN" mode with the tunnel switch on. It enables the tunnel's own
    // log level and timeout options and locks the local proxy switch.
    val vpnWithHev = isVpnMode && useHevTunnel
    // For example, mode "VPN", tunnel on and local proxy off gives true through vpnWithHev. Any
    // non-VPN mode with local proxy off gives false, which disables every SOCKS-related control
    // and the append-HTTP switch.
    val proxyOptionsEnabled = enableLocalProxy || vpnWithHev
    // Empty or non-numeric text falls back to 8, so "" and "abc" both give 8. Text such as "-1"
    // parses to -1, and only a negative result disables the XUDP QUIC list.
    val xudpConcurrencyInt = muxXudpConcurrency.toIntOrNull() ?: 8
    // Dynamic color needs API level 31 (Android 12) or newer. Below that, the switch is shown
    // disabled.
    val dynamicColorSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // The key never changes while the screen is shown, so this runs once each time the screen
    // enters composition. On older devices it clears a stored true, both in the delegate and in
    // ThemeManager, so the disabled switch never displays as checked.
    LaunchedEffect(dynamicColorSupported) {
        if (!dynamicColorSupported && dynamicColor) {
            dynamicColor = false
            ThemeManager.setDynamicColorEnabled(false)
        }
    }

    // Content insets are zeroed, so the Scaffold adds no system-bar padding to the column. The
    // bottom spacers at the end of the column provide the navigation bar clearance instead.
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_settings),
                onBackClick = onBackClick,
                showActions = isLoading,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScrollbar(scrollState)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // === UI Settings ===
            val uiSettingsTitle = stringResource(R.string.title_ui_settings)
            // Every group has the same shape: a header whose onToggle writes the saveable flag,
            // then an if block. A collapsed group composes none of its items and looks up none of
            // its strings.
            CollapsiblePreferenceGroupHeader(
                title = uiSettingsTitle,
                isExpanded = uiExpanded,
                onToggle = { uiExpanded = it }
            )
            if (uiExpanded) {
                // Titles and summaries are looked up during composition into local vals, so a
                // locale change shows new text on the next recomposition without extra handling.
                val speedTitle = stringResource(R.string.title_pref_speed_enabled)
                val speedSummary = stringResource(R.string.summary_pref_speed_enabled)
                SettingsSwitchItem(
                    title = speedTitle,
                    summary = speedSummary,
                    checked = speedEnabled,
                    onCheckedChange = { speedEnabled = it }
                )
                val confirmTitle = stringResource(R.string.title_pref_confirm_remove)
                val confirmSummary = stringResource(R.string.summary_pref_confirm_remove)
                SettingsSwitchItem(
                    title = confirmTitle,
                    summary = confirmSummary,
                    checked = confirmRemove,
                    onCheckedChange = { confirmRemove = it }
                )
                val doubleColTitle = stringResource(R.string.title_pref_double_column_display)
                val doubleColSummary = stringResource(R.string.summary_pref_double_column_display)
                // Both layout switches call SettingsChangeManager.makeSetupGroupTab after the new
                // value is assigned, so the delegate has already received the value when that call
                // runs.
                SettingsSwitchItem(
                    title = doubleColTitle,
                    summary = doubleColSummary,
                    checked = doubleColumnDisplay,
                    onCheckedChange = {
                        doubleColumnDisplay = it
                        SettingsChangeManager.makeSetupGroupTab()
                    }
                )
                val groupAllTitle = stringResource(R.string.title_pref_group_all_display)
                val groupAllSummary = stringResource(R.string.summary_pref_group_all_display)
                SettingsSwitchItem(
                    title = groupAllTitle,
                    summary = groupAllSummary,
                    checked = groupAllDisplay,
                    onCheckedChange = {
                        groupAllDisplay = it
                        SettingsChangeManager.makeSetupGroupTab()
                    }
                )
                val dynColorTitle = stringResource(R.string.title_pref_dynamic_color)
                val dynColorSummary = stringResource(R.string.summary_pref_dynamic_color)
                // Disabled when dynamic color is unsupported. When it is toggled, the new value
                // goes both to the delegate and to ThemeManager, so the theme follows without
                // waiting for a restart.
                SettingsSwitchItem(
                    title = dynColorTitle,
                    summary = dynColorSummary,
                    checked = dynamicColor,
                    enabled = dynamicColorSupported,
                    onCheckedChange = {
                        dynamicColor = it
                        ThemeManager.setDynamicColorEnabled(it)
                    }
                )
                val langTitle = stringResource(R.string.title_language)
                // Display names and stored values come from two parallel arrays. The item at one
                // index in the first array is shown for the value at the same index in the second.
                val langTitles = stringArrayResource(R.array.language_select).toList()
                val langValues = stringArrayResource(R.array.language_select_value).toList()
                SettingsListItem(
                    title = langTitle,
                    entries = langTitles,
                    entryValues = langValues,
                    selectedValue = language,
                    onValueChange = {
                        language = it
                        AppLocaleManager.setApplicationLanguage(it)
                    }
                )
                val nightModeTitle = stringResource(R.string.title_pref_ui_mode_night)
                val nightModeTitles = stringArrayResource(R.array.ui_mode_night).toList()
                val nightModeValues = stringArrayResource(R.array.ui_mode_night_value).toList()
                // The night mode value is stored as the array's string value, default "0". The
                // same string is passed to ThemeManager.setThemeMode at once.
                SettingsListItem(
                    title = nightModeTitle,
                    entries = nightModeTitles,
                    entryValues = nightModeValues,
                    selectedValue = uiModeNight,
                    onValueChange = {
                        uiModeNight = it
                        ThemeManager.setThemeMode(it)
                    }
                )
            }

            // === VPN Settings ===
            val vpnSettingsTitle = stringResource(R.string.title_vpn_settings)
            CollapsiblePreferenceGroupHeader(
                title = vpnSettingsTitle,
                isExpanded = vpnExpanded,
                onToggle = { vpnExpanded = it }
            )
            if (vpnExpanded) {
                val ipv6Title = stringResource(R.string.title_pref_ipv6_enabled)
                val ipv6Summary = stringResource(R.string.summary_pref_ipv6_enabled)
                // The IPv6 and prefer-IPv6 switches are stored independently. Prefer IPv6 stays
                // enabled even while IPv6 is off.
                SettingsSwitchItem(
                    title = ipv6Title,
                    summary = ipv6Summary,
                    checked = ipv6Enabled,
                    onCheckedChange = { ipv6Enabled = it }
                )
                val preferIpv6Title = stringResource(R.string.title_pref_prefer_ipv6)
                val preferIpv6Summary = stringResource(R.string.summary_pref_prefer_ipv6)
                SettingsSwitchItem(
                    title = preferIpv6Title,
                    summary = preferIpv6Summary,
                    checked = preferIpv6,
                    onCheckedChange = { preferIpv6 = it }
                )
                val localDnsTitle = stringResource(R.string.title_pref_local_dns_enabled)
                val localDnsSummary = stringResource(R.string.summary_pref_local_dns_enabled)
                // Local DNS is usable only in VPN mode. Its value also gates the two controls
                // after it: fake DNS is enabled only when local DNS is on, and the custom VPN DNS
                // field only when it is off.
                SettingsSwitchItem(
                    title = localDnsTitle,
                    summary = localDnsSummary,
                    checked = localDnsEnabled,
                    enabled = isVpnMode,
                    onCheckedChange = { localDnsEnabled = it }
                )
                val fakeDnsTitle = stringResource(R.string.title_pref_fake_dns_enabled)
                val fakeDnsSummary = stringResource(R.string.summary_pref_fake_dns_enabled)
                // When local DNS or VPN mode is turned off, this switch becomes disabled, but its
                // stored value is kept as it was.
                SettingsSwitchItem(
                    title = fakeDnsTitle,
                    summary = fakeDnsSummary,
                    checked = fakeDnsEnabled,
                    enabled = isVpnMode && localDnsEnabled,
                    onCheckedChange = { fakeDnsEnabled = it }
                )
                val vpnDnsTitle = stringResource(R.string.title_pref_vpn_dns)
                // Enabled only in VPN mode with local DNS off, so the UI never lets the custom VPN
                // DNS and local DNS be edited at the same time. Empty text is stored as is.
                SettingsEditItem(
                    title = vpnDnsTitle,
                    value = vpnDns,
                    enabled = isVpnMode && !localDnsEnabled,
                    onValueChange = { vpnDns = it }
                )
                val appendHttpTitle = stringResource(R.string.title_pref_append_http_proxy)
                val appendHttpSummary = stringResource(R.string.summary_pref_append_http_proxy)
                // Needs proxyOptionsEnabled. Switching the local proxy off in the core group also
                // clears this value, so it cannot stay on behind a disabled control through that
                // path.
                SettingsSwitchItem(
                    title = appendHttpTitle,
                    summary = appendHttpSummary,
                    checked = appendHttpProxy,
                    enabled = proxyOptionsEnabled,
                    onCheckedChange = { appendHttpProxy = it }
                )
                val bypassLanTitle = stringResource(R.string.title_pref_vpn_bypass_lan)
                val bypassLanEntries = stringArrayResource(R.array.vpn_bypass_lan).toList()
                val bypassLanValues = stringArrayResource(R.array.vpn_bypass_lan_value).toList()
                // Both LAN bypass and interface address are VPN-only lists. Their selections are
                // stored as the chosen value strings from the paired arrays.
                SettingsListItem(
                    title = bypassLanTitle,
                    entries = bypassLanEntries,
                    entryValues = bypassLanValues,
                    selectedValue = vpnBypassLan,
                    enabled = isVpnMode,
                    onValueChange = {
                        vpnBypassLan = it
                    }
                )
                val vpnIfaceTitle = stringResource(R.string.title_pref_vpn_interface_address)
                val vpnIfaceEntries = stringArrayResource(R.array.vpn_interface_address).toList()
                val vpnIfaceValues = stringArrayResource(R.array.vpn_interface_address_value).toList()
                SettingsListItem(
                    title = vpnIfaceTitle,
                    entries = vpnIfaceEntries,
                    entryValues = vpnIfaceValues,
                    selectedValue = vpnInterfaceAddressConfigIndex,
                    enabled = isVpnMode,
                    onValueChange = { vpnInterfaceAddressConfigIndex = it }
                )
                val vpnMtuTitle = stringResource(R.string.title_pref_vpn_mtu)
                // Marked numeric for input, but the text is stored unparsed. An empty string, the
                // default, is kept as empty.
                SettingsEditItem(
                    title = vpnMtuTitle,
                    value = vpnMtu,
                    enabled = isVpnMode,
                    isNumber = true,
                    onValueChange = { vpnMtu = it }
                )
                val hevTunnelTitle = stringResource(R.string.title_pref_use_hev_tunnel)
                val hevTunnelSummary = stringResource(R.string.summary_pref_use_hev_tunnel)
                // Turning the tunnel on also forces the local proxy on, because vpnWithHev then
                // disables that switch. Turning the tunnel off does not turn the local proxy back
                // off. For example, in VPN mode with the local proxy off, enabling the tunnel sets
                // both to true; disabling it again leaves the local proxy true.
                SettingsSwitchItem(
                    title = hevTunnelTitle,
                    summary = hevTunnelSummary,
                    checked = useHevTunnel,
                    enabled = isVpnMode,
                    onCheckedChange = {
                        useHevTunnel = it
                        if (it && !enableLocalProxy) {
                            enableLocalProxy = true
                        }
                    }
                )
                val hevTunnelLogTitle = stringResource(R.string.title_pref_hev_tunnel_loglevel)
                val hevTunnelLogEntries = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
                val hevTunnelLogValues = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
                // The same array supplies both entries and values, so the stored log level is the
                // exact text shown.
                SettingsListItem(
                    title = hevTunnelLogTitle,
                    entries = hevTunnelLogEntries,
                    entryValues = hevTunnelLogValues,
                    selectedValue = hevTunnelLoglevel,
                    enabled = vpnWithHev,
                    onValueChange = { hevTunnelLoglevel = it }
                )
                val hevTunnelRwTitle = stringResource(R.string.title_pref_hev_tunnel_rw_timeout)
                // Enabled only while vpnWithHev holds. The timeout text is stored unparsed, and an
                // empty string is the default.
                SettingsEditItem(
                    title = hevTunnelRwTitle,
                    value = hevTunnelRwTimeout,
                    enabled = vpnWithHev,
                    isNumber = true,
                    onValueChange = { hevTunnelRwTimeout = it }
                )
            }

            // === Core Settings ===
            val coreSettingsTitle = stringResource(R.string.title_core_settings)
            CollapsiblePreferenceGroupHeader(
                title = coreSettingsTitle,
                isExpanded = coreExpanded,
                onToggle = { coreExpanded = it }
            )
            if (coreExpanded) {
                val sniffingTitle = stringResource(R.string.title_pref_sniffing_enabled)
                val sniffingSummary = stringResource(R.string.summary_pref_sniffing_enabled)
                // Sniffing and route-only are independent switches. Nothing else in this screen
                // reads them.
                SettingsSwitchItem(
                    title = sniffingTitle,
                    summary = sniffingSummary,
                    checked = sniffingEnabled,
                    onCheckedChange = { sniffingEnabled = it }
                )
                val routeOnlyTitle = stringResource(R.string.title_pref_route_only_enabled)
                val routeOnlySummary = stringResource(R.string.summary_pref_route_only_enabled)
                SettingsSwitchItem(
                    title = routeOnlyTitle,
                    summary = routeOnlySummary,
                    checked = routeOnlyEnabled,
                    onCheckedChange = { routeOnlyEnabled = it }
                )
                val localProxyTitle = stringResource(R.string.title_pref_enable_local_proxy)
                val localProxySummary = stringResource(R.string.summary_pref_enable_local_proxy)
                // Locked while vpnWithHev holds, because the tunnel needs the local proxy (see the
                // tunnel switch). The callback checks the same condition again before assigning.
                // Switching it off also clears appendHttpProxy, whose control loses its enabling
                // condition at the same moment.
                SettingsSwitchItem(
                    title = localProxyTitle,
                    summary = localProxySummary,
                    checked = enableLocalProxy,
                    enabled = !vpnWithHev,
                    onCheckedChange = {
                        if (!vpnWithHev) {
                            enableLocalProxy = it
                            if (!it && appendHttpProxy) {
                                appendHttpProxy = false
                            }
                        }
                    }
                )
                val proxySharingTitle = stringResource(R.string.title_pref_proxy_sharing_enabled)
                val proxySharingSummary = stringResource(R.string.summary_pref_proxy_sharing_enabled)
                // Proxy sharing, dynamic port, port, username, password and UDP all depend on
                // proxyOptionsEnabled. They become disabled together when neither the local proxy
                // nor VPN with the tunnel is active.
                SettingsSwitchItem(
                    title = proxySharingTitle,
                    summary = proxySharingSummary,
                    checked = proxySharingEnabled,
                    enabled = proxyOptionsEnabled,
                    onCheckedChange = { proxySharingEnabled = it }
                )
                val dynamicSocksTitle = stringResource(R.string.title_pref_dynamic_socks_port)
                val dynamicSocksSummary = stringResource(R.string.summary_pref_dynamic_socks_port)
                SettingsSwitchItem(
                    title = dynamicSocksTitle,
                    summary = dynamicSocksSummary,
                    checked = dynamicSocksPort,
                    enabled = proxyOptionsEnabled,
                    onCheckedChange = { dynamicSocksPort = it }
                )
                val portTitle = stringResource(R.string.title_pref_socks_port)
                // Needs both proxyOptionsEnabled and a non-dynamic port. The text is stored
                // unparsed, and empty is the default.
                SettingsEditItem(
                    title = portTitle,
                    value = socksPort,
                    enabled = proxyOptionsEnabled && !dynamicSocksPort,
                    isNumber = true,
                    onValueChange = { socksPort = it }
                )
                val usernameTitle = stringResource(R.string.title_pref_socks_username)
                SettingsEditItem(
                    title = usernameTitle,
                    value = socksUsername,
                    enabled = proxyOptionsEnabled,
                    onValueChange = { socksUsername = it }
                )
                val passwordTitle = stringResource(R.string.title_pref_socks_password)
                // Masked as a password field. The value is still stored through the same string
                // delegate as every other field.
                SettingsEditItem(
                    title = passwordTitle,
                    value = socksPassword,
                    enabled = proxyOptionsEnabled,
                    isPassword = true,
                    onValueChange = { socksPassword = it }
                )
                val socksUdpTitle = stringResource(R.string.title_pref_socks_enable_udp)
                val socksUdpSummary = stringResource(R.string.summary_pref_socks_enable_udp)
                SettingsSwitchItem(
                    title = socksUdpTitle,
                    summary = socksUdpSummary,
                    checked = socksEnableUdp,
                    enabled = proxyOptionsEnabled,
                    onCheckedChange = { socksEnableUdp = it }
                )
                val remoteDnsTitle = stringResource(R.string.title_pref_remote_dns)
                // The remote DNS, domestic DNS and DNS hosts fields are always enabled, and their
                // text is stored without checks in this screen.
                SettingsEditItem(
                    title = remoteDnsTitle,
                    value = remoteDns,
                    onValueChange = { remoteDns = it }
                )
                val domesticDnsTitle = stringResource(R.string.title_pref_domestic_dns)
                SettingsEditItem(
                    title = domesticDnsTitle,
                    value = domesticDns,
                    onValueChange = { domesticDns = it }
                )
                val dnsHostsTitle = stringResource(R.string.title_pref_dns_hosts)
                SettingsEditItem(
                    title = dnsHostsTitle,
                    value = dnsHosts,
                    onValueChange = { dnsHosts = it }
                )
                val coreLogTitle = stringResource(R.string.title_core_loglevel)
                val coreLogEntries = stringArrayResource(R.array.core_loglevel).toList()
                val coreLogValues = stringArrayResource(R.array.core_loglevel).toList()
                // Entries and values use the same array, so the stored core log level equals the
                // displayed text. The default is "warning".
                SettingsListItem(
                    title = coreLogTitle,
                    entries = coreLogEntries,
                    entryValues = coreLogValues,
                    selectedValue = coreLoglevel,
                    onValueChange = { coreLoglevel = it }
                )
                val outboundTitle = stringResource(R.string.title_outbound_domain_resolve_method)
                val outboundEntries = stringArrayResource(R.array.outbound_domain_resolve_method).toList()
                val outboundValues = stringArrayResource(R.array.outbound_domain_resolve_method_value).toList()
                // Uses separate title and value arrays. The stored value is the value string,
                // default "1".
                SettingsListItem(
                    title = outboundTitle,
                    entries = outboundEntries,
                    entryValues = outboundValues,
                    selectedValue = outboundDomainResolveMethod,
                    onValueChange = { outboundDomainResolveMethod = it }
                )
            }

            // === Mux Settings ===
            val muxSettingsTitle = stringResource(R.string.title_mux_settings)
            CollapsiblePreferenceGroupHeader(
                title = muxSettingsTitle,
                isExpanded = muxExpanded,
                onToggle = { muxExpanded = it }
            )
            if (muxExpanded) {
                val muxEnabledTitle = stringResource(R.string.title_pref_mux_enabled)
                val muxEnabledSummary = stringResource(R.string.summary_pref_mux_enabled)
                // The mux switch gates both concurrency fields and, together with the parsed XUDP
                // count, the QUIC list.
                SettingsSwitchItem(
                    title = muxEnabledTitle,
                    summary = muxEnabledSummary,
                    checked = muxEnabled,
                    onCheckedChange = { muxEnabled = it }
                )
                val muxConcTitle = stringResource(R.string.title_pref_mux_concurrency)
                SettingsEditItem(
                    title = muxConcTitle,
                    value = muxConcurrency,
                    enabled = muxEnabled,
                    isNumber = true,
                    onValueChange = { muxConcurrency = it }
                )
                val xudpConcTitle = stringResource(R.string.title_pref_mux_xudp_concurrency)
                SettingsEditItem(
                    title = xudpConcTitle,
                    value = muxXudpConcurrency,
                    enabled = muxEnabled,
                    isNumber = true,
                    onValueChange = { muxXudpConcurrency = it }
                )
                val xudpQuicTitle = stringResource(R.string.title_pref_mux_xudp_quic)
                val xudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).toList()
                val xudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_value).toList()
                // Enabled only when mux is on and the XUDP text parses to zero or more, or fails
                // to parse and falls back to 8. For example, with mux on, "8" enables it and "-1"
                // disables it.
                SettingsListItem(
                    title = xudpQuicTitle,
                    entries = xudpQuicEntries,
                    entryValues = xudpQuicValues,
                    selectedValue = muxXudpQuic,
                    enabled = muxEnabled && xudpConcurrencyInt >= 0,
                    onValueChange = { muxXudpQuic = it }
                )
            }

            // === Fragment Settings ===
            val fragmentSettingsTitle = stringResource(R.string.title_fragment_settings)
            CollapsiblePreferenceGroupHeader(
                title = fragmentSettingsTitle,
                isExpanded = fragmentExpanded,
                onToggle = { fragmentExpanded = it }
            )
            if (fragmentExpanded) {
                val fragmentEnabledTitle = stringResource(R.string.title_pref_fragment_enabled)
                // Fragmenting is off by default. Every field below is enabled only while this
                // switch is on, and their stored values are kept while it is off.
                SettingsSwitchItem(
                    title = fragmentEnabledTitle,
                    checked = fragmentEnabled,
                    onCheckedChange = { fragmentEnabled = it }
                )
                val packetsTitle = stringResource(R.string.title_pref_fragment_packets)
                val packetsEntries = stringArrayResource(R.array.fragment_packets).toList()
                val packetsValues = stringArrayResource(R.array.fragment_packets).toList()
                // Entries and values share one array, so the stored packet type is the displayed
                // text, default "tlshello".
                SettingsListItem(
                    title = packetsTitle,
                    entries = packetsEntries,
                    entryValues = packetsValues,
                    selectedValue = fragmentPackets,
                    enabled = fragmentEnabled,
                    onValueChange = { fragmentPackets = it }
                )
                val lengthTitle = stringResource(R.string.title_pref_fragment_length)
                // Length and interval are range texts stored verbatim. No format check is applied
                // to them here.
                SettingsEditItem(
                    title = lengthTitle,
                    value = fragmentLength,
                    enabled = fragmentEnabled,
                    onValueChange = { fragmentLength = it }
                )
                val intervalTitle = stringResource(R.string.title_pref_fragment_interval)
                SettingsEditItem(
                    title = intervalTitle,
                    value = fragmentInterval,
                    enabled = fragmentEnabled,
                    onValueChange = { fragmentInterval = it }
                )
                val maxsplitTitle = stringResource(R.string.title_pref_fragment_maxsplit)
                SettingsEditItem(
                    title = maxsplitTitle,
                    value = fragmentMaxsplit,
                    enabled = fragmentEnabled,
                    isNumber = true,
                    onValueChange = { fragmentMaxsplit = it }
                )
            }

            // === Observatory Settings ===
            val observatorySettingsTitle = stringResource(R.string.title_observatory_settings)
            CollapsiblePreferenceGroupHeader(
                title = observatorySettingsTitle,
                isExpanded = observatoryExpanded,
                onToggle = { observatoryExpanded = it }
            )
            if (observatoryExpanded) {
                val leastPingTitle = stringResource(R.string.title_pref_observatory_least_ping_interval)
                // The typed value goes to viewModel.validateObservatoryDuration. Only a non-null
                // result is assigned, and it is that result that is stored, not the raw text. A
                // null result drops the edit, and the field keeps showing the last stored value.
                SettingsEditItem(
                    title = leastPingTitle,
                    value = observatoryLeastPingInterval,
                    onValueChange = { value ->
                        viewModel.validateObservatoryDuration(value)?.let {
                            observatoryLeastPingInterval = it
                        }
                    }
                )
                val leastLoadTitle = stringResource(R.string.title_pref_observatory_least_load_interval)
                SettingsEditItem(
                    title = leastLoadTitle,
                    value = observatoryLeastLoadInterval,
                    onValueChange = { value ->
                        viewModel.validateObservatoryDuration(value)?.let {
                            observatoryLeastLoadInterval = it
                        }
                    }
                )
                val leastLoadMethodTitle = stringResource(R.string.title_pref_observatory_least_load_method)
                val leastLoadMethodEntries = stringArrayResource(R.array.observatory_least_load_method).toList()
                val leastLoadMethodValues = stringArrayResource(R.array.observatory_least_load_method).toList()
                // One array supplies both entries and values, so the stored HTTP method matches
                // the shown text, default "HEAD".
                SettingsListItem(
                    title = leastLoadMethodTitle,
                    entries = leastLoadMethodEntries,
                    entryValues = leastLoadMethodValues,
                    selectedValue = observatoryLeastLoadMethod,
                    onValueChange = { observatoryLeastLoadMethod = it }
                )
                val samplingTitle = stringResource(R.string.title_pref_observatory_least_load_sampling)
                // Sampling is screened by viewModel.validateObservatorySampling instead of the
                // duration check. A null result leaves the stored count unchanged.
                SettingsEditItem(
                    title = samplingTitle,
                    value = observatoryLeastLoadSampling,
                    isNumber = true,
                    onValueChange = { value ->
                        viewModel.validateObservatorySampling(value)?.let {
                            observatoryLeastLoadSampling = it
                        }
                    }
                )
                val timeoutTitle = stringResource(R.string.title_pref_observatory_least_load_timeout)
                SettingsEditItem(
                    title = timeoutTitle,
                    value = observatoryLeastLoadTimeout,
                    onValueChange = { value ->
                        viewModel.validateObservatoryDuration(value)?.let {
                            observatoryLeastLoadTimeout = it
                        }
                    }
                )
            }

            // === Advanced Settings ===
            val advancedTitle = stringResource(R.string.title_advanced)
            CollapsiblePreferenceGroupHeader(
                title = advancedTitle,
                isExpanded = advancedExpanded,
                onToggle = { advancedExpanded = it }
            )
            if (advancedExpanded) {
                val bootedTitle = stringResource(R.string.title_pref_is_booted)
                val bootedSummary = stringResource(R.string.summary_pref_is_booted)
                // isBooted is a plain switch with no dependency in this screen.
                SettingsSwitchItem(
                    title = bootedTitle,
                    summary = bootedSummary,
                    checked = isBooted,
                    onCheckedChange = { isBooted = it }
                )
                // Composed only when the view model reports the system page is available. A click
                // goes to the host's callback, which the activity maps to ACTION_VPN_SETTINGS.
                if (systemVpnSettingsAvailable) {
                    SettingsMenuItem(
                        title = stringResource(R.string.title_system_vpn_settings),
                        summary = stringResource(R.string.summary_system_vpn_settings),
                        onClick = onSystemVpnSettingsClicked,
                    )
                }
                val delayTestTitle = stringResource(R.string.title_pref_delay_test_url)
                SettingsEditItem(
                    title = delayTestTitle,
                    value = delayTestUrl,
                    onValueChange = { delayTestUrl = it }
                )
                val realPingTitle = stringResource(R.string.title_pref_real_ping_concurrency)
                // The concurrency text is stored unparsed, default "16". Neither it nor the URL
                // fields around it are checked here.
                SettingsEditItem(
                    title = realPingTitle,
                    value = realPingConcurrency,
                    isNumber = true,
                    onValueChange = { realPingConcurrency = it }
                )
                val ipApiTitle = stringResource(R.string.title_pref_ip_api_url)
                SettingsEditItem(
                    title = ipApiTitle,
                    value = ipApiUrl,
                    onValueChange = { ipApiUrl = it }
                )
            }

            // === Mode Settings ===
            val modeSettingsTitle = stringResource(R.string.title_mode_settings)
            CollapsiblePreferenceGroupHeader(
                title = modeSettingsTitle,
                isExpanded = modeExpanded,
                onToggle = { modeExpanded = it }
            )
            if (modeExpanded) {
                val modeTitle = stringResource(R.string.title_mode)
                val modeEntries = stringArrayResource(R.array.mode_entries).toList()
                val modeValues = stringArrayResource(R.array.mode_value).toList()
                // Changing the mode recomposes the whole screen and flips isVpnMode. That enables
                // or disables the VPN-only controls, the tunnel options and, through
                // proxyOptionsEnabled, the SOCKS controls.
                SettingsListItem(
                    title = modeTitle,
                    entries = modeEntries,
                    entryValues = modeValues,
                    selectedValue = mode,
                    onValueChange = { mode = it }
                )
                // A click goes to the host's callback, which the activity uses to open the
                // OneBuckManager site URL.
                SettingsMenuItem(
                    title = stringResource(R.string.title_mode_help),
                    onClick = onModeHelpClicked,
                )
                val rootModeTitle = stringResource(R.string.title_root_mode_enabled)
                val rootModeSummary = stringResource(R.string.summary_root_mode_enabled)
                // Turning the switch on without cached root starts viewModel.checkAndRequestRoot.
                // The switch becomes true only if onGranted runs, and stays false otherwise.
                // Turning it off, or on when root is already cached, assigns directly.
                SettingsSwitchItem(
                    title = rootModeTitle,
                    summary = rootModeSummary,
                    checked = rootModeEnabled,
                    onCheckedChange = { enabled ->
                        if (enabled && !RootManager.cachedRoot()) {
                            viewModel.checkAndRequestRoot(
                                onGranted = {
                                    rootModeEnabled = true
                                }
                            )
                        } else {
                            rootModeEnabled = enabled
                        }
                    }
                )
                val rootLanTitle = stringResource(R.string.title_root_lan_sharing)
                val rootLanSummary = stringResource(R.string.summary_root_lan_sharing)
                // Uses the same root gate as root mode but stores its own key. It does not depend
                // on whether root mode is on.
                SettingsSwitchItem(
                    title = rootLanTitle,
                    summary = rootLanSummary,
                    checked = rootLanSharing,
                    onCheckedChange = { enabled ->
                        if (enabled && !RootManager.cachedRoot()) {
                            viewModel.checkAndRequestRoot(
                                onGranted = {
                                    rootLanSharing = true
                                }
                            )
                        } else {
                            rootLanSharing = enabled
                        }
                    }
                )
            }

            // Because the Scaffold's content insets are zeroed, the fixed gap plus
            // NavigationBarsSpacer keeps the last item above the system navigation bar.
            Spacer(modifier = Modifier.height(24.dp))
            NavigationBarsSpacer()
        }
    }
}
