package com.belvetec.ang.onebuck

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val DAY_MILLIS = 24L * 60L * 60L * 1000L

/** The languages the One Buck screens and the provider's links know, with their own names. */
private val LANGUAGES = listOf(
    "ru" to R.string.ob_lang_ru,
    "en" to R.string.ob_lang_en,
    "tr" to R.string.ob_lang_tr,
    "tk" to R.string.ob_lang_tk,
)

/**
 * The One Buck screen: three tabs, the sheets they open, the snackbar for the view model's
 * messages and the two questions the view model may ask.
 */
@Composable
fun OneBuckApp(state: OneBuckUiState, snack: SnackbarHostState, actions: ObActions) {
    var tab by rememberSaveable { mutableStateOf(ObTab.VPN) }
    var sheet by rememberSaveable { mutableStateOf(ObSheet.NONE) }
    // The provider's links follow the language the screen is shown in.
    val lang = LocalConfiguration.current.locales[0].language

    Scaffold(
        containerColor = Ob.Bg,
        // While a sheet is open it shows the messages itself, above its own scrim.
        snackbarHost = { if (sheet == ObSheet.NONE) ObSnackbarHost(snack) },
        bottomBar = { ObNavigation(tab) { tab = it } },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (tab) {
                ObTab.VPN -> VpnTab(state, actions) { sheet = it }
                ObTab.SUB -> SubTab(state, actions) { sheet = it }
                ObTab.SETTINGS -> SettingsTab(state, actions, lang) { sheet = it }
            }
        }
    }

    if (sheet != ObSheet.NONE) {
        ObSheetHost(sheet, state, snack, actions, lang) { sheet = ObSheet.NONE }
    }
    if (state.pendingImport != null) {
        ObDialog(
            title = R.string.ob_replace_title,
            text = R.string.ob_replace_text,
            confirm = R.string.ob_replace,
            dismiss = R.string.ob_cancel,
            onConfirm = { actions.confirmImport(true) },
            onDismiss = { actions.confirmImport(false) },
        )
    } else if (state.showBackgroundPrompt && !state.batteryUnrestricted) {
        ObDialog(
            title = R.string.ob_bg_prompt_title,
            text = R.string.ob_bg_prompt_text,
            confirm = R.string.ob_allow,
            dismiss = R.string.ob_later,
            onConfirm = {
                actions.allowBackground()
                actions.backgroundAsked()
            },
            onDismiss = actions.backgroundAsked,
        )
    }
}

@Composable
private fun ColumnScope.VpnTab(state: OneBuckUiState, actions: ObActions, open: (ObSheet) -> Unit) {
    Text(stringResource(R.string.app_name), style = Ob.Brand)
    Spacer(Modifier.height(12.dp))
    val (label, hint, color) = when (state.vpn) {
        VpnState.ON -> Triple(R.string.ob_state_on, R.string.ob_tap_disconnect, Ob.Mint)
        VpnState.CONNECTING -> Triple(R.string.ob_state_connecting, R.string.ob_tap_disconnect, Ob.CardTop)
        VpnState.OFF -> Triple(R.string.ob_state_off, R.string.ob_tap_connect, Ob.Card)
        VpnState.FAILED -> Triple(R.string.ob_state_failed, R.string.ob_tap_retry, Ob.Card)
    }
    Box(
        Modifier
            .align(Alignment.CenterHorizontally)
            .size(184.dp)
            .clip(CircleShape)
            .background(color)
            .border(2.dp, if (state.vpn == VpnState.FAILED) Ob.Danger else Ob.Line, CircleShape)
            // Without a subscription there is nothing to connect to: the tap asks for one instead.
            .clickable(role = Role.Switch) {
                if (state.hasSubscription) actions.toggle() else open(ObSheet.HAVE_SUB)
            }
            .testTag("ob_toggle"),
        contentAlignment = Alignment.Center,
    ) {
        if (state.vpn == VpnState.CONNECTING) {
            CircularProgressIndicator(Modifier.size(172.dp), color = Ob.Mint, strokeWidth = 3.dp)
        }
        Text(
            stringResource(label),
            style = Ob.State.copy(color = if (state.vpn == VpnState.ON) Ob.Ink else Ob.Paper),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(20.dp),
        )
    }
    Text(
        stringResource(hint),
        style = Ob.Body,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    val since = state.connectedSince
    if (state.vpn == VpnState.ON && since != null) {
        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(since) {
            while (true) {
                now = System.currentTimeMillis()
                delay(1_000)
            }
        }
        Text(
            stringResource(R.string.ob_connected_for, duration(now - since)),
            style = Ob.Stat,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().testTag("ob_connected_for"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Traffic(R.string.ob_download, state.downloadSpeed, state.downloadTotal, Modifier.weight(1f))
            Traffic(R.string.ob_upload, state.uploadSpeed, state.uploadTotal, Modifier.weight(1f))
        }
    }
    ObCard {
        if (state.hasSubscription) {
            Text(stringResource(R.string.ob_tab_sub), style = Ob.CardTitle)
            Expiry(state)
            if (isExpired(state)) ObButton(R.string.ob_renew) { open(ObSheet.RENEW) }
        } else {
            Text(stringResource(R.string.ob_sub_none), style = Ob.CardTitle)
            Text(stringResource(R.string.ob_have_sub_text), style = Ob.Body)
            ObButton(R.string.ob_have_sub, primary = true) { open(ObSheet.HAVE_SUB) }
        }
    }
}

@Composable
private fun Traffic(title: Int, speed: Long, total: Long, modifier: Modifier) {
    val ctx = LocalContext.current
    ObCard(modifier) {
        Text(stringResource(title), style = Ob.Chip)
        Text(
            stringResource(R.string.ob_per_second, Formatter.formatShortFileSize(ctx, speed)),
            style = Ob.Stat,
        )
        Text(stringResource(R.string.ob_total, Formatter.formatShortFileSize(ctx, total)), style = Ob.Small)
    }
}

@Composable
private fun ColumnScope.SubTab(state: OneBuckUiState, actions: ObActions, open: (ObSheet) -> Unit) {
    Text(stringResource(R.string.ob_tab_sub), style = Ob.Title)
    ObCard {
        val status = when {
            !state.hasSubscription -> R.string.ob_sub_none
            isExpired(state) -> R.string.ob_sub_expired
            else -> R.string.ob_sub_active
        }
        Text(stringResource(status), style = Ob.CardTitle)
        Expiry(state)
        if (state.hasSubscription) {
            ObButton(
                if (state.busy) R.string.ob_refreshing else R.string.ob_refresh,
                busy = state.busy,
                onClick = actions.refresh,
            )
            ObButton(R.string.ob_renew, primary = true) { open(ObSheet.RENEW) }
        } else {
            ObButton(R.string.ob_have_sub, primary = true) { open(ObSheet.HAVE_SUB) }
        }
    }
    ObCard {
        Text(stringResource(R.string.ob_sub_link), style = Ob.CardTitle)
        Text(stringResource(R.string.ob_sub_link_text), style = Ob.Body)
        ObButton(R.string.ob_paste, onClick = actions.paste)
        ObButton(R.string.ob_scan, onClick = actions.scan)
    }
}

@Composable
private fun ColumnScope.SettingsTab(
    state: OneBuckUiState,
    actions: ObActions,
    lang: String,
    open: (ObSheet) -> Unit,
) {
    Text(stringResource(R.string.ob_tab_settings), style = Ob.Title)
    Section(R.string.ob_language)
    ObCard {
        LANGUAGES.forEach { (code, name) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(role = Role.RadioButton) { actions.setLanguage(code) }
                    .testTag("ob_lang_$code"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = code == lang,
                    onClick = null,
                    colors = RadioButtonDefaults.colors(selectedColor = Ob.Mint, unselectedColor = Ob.Soft),
                    modifier = Modifier.padding(8.dp),
                )
                Text(stringResource(name), style = Ob.Body.copy(color = Ob.Paper))
            }
        }
    }
    Section(R.string.ob_connection)
    SettingRow(R.string.ob_apps, R.string.ob_apps_note, actions.apps)
    if (state.batteryUnrestricted) {
        SettingRow(R.string.ob_background_on, R.string.ob_background_on_text, actions.batterySettings)
    } else {
        SettingRow(R.string.ob_background, R.string.ob_background_text, actions.allowBackground)
    }
    SettingRow(R.string.ob_always_on, R.string.ob_always_on_text, actions.alwaysOn)
    Section(R.string.ob_updates)
    SettingRow(R.string.ob_check_update, R.string.ob_check_update_text, actions.checkUpdate)
    state.updateVersion?.let { version ->
        ObCard {
            Text(stringResource(R.string.ob_update_available, version), style = Ob.CardTitle)
            val progress = state.updateProgress
            if (progress == null) {
                ObButton(R.string.ob_install, primary = true, onClick = actions.update)
            } else {
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    color = Ob.Mint,
                    trackColor = Ob.Line,
                    modifier = Modifier.fillMaxWidth().testTag("ob_update_progress"),
                )
                Text(stringResource(R.string.ob_downloading, progress), style = Ob.Small)
            }
        }
    }
    SettingRow(R.string.ob_advanced, R.string.ob_advanced_text, actions.advanced)
    Section(R.string.ob_help)
    SettingRow(R.string.ob_support, R.string.ob_support_text) { open(ObSheet.SUPPORT) }
    SettingRow(R.string.ob_report, R.string.ob_report_text) { open(ObSheet.REPORT) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ObSheetHost(
    sheet: ObSheet,
    state: OneBuckUiState,
    snack: SnackbarHostState,
    actions: ObActions,
    lang: String,
    close: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Slides the sheet away before it leaves the composition.
    val dismiss: () -> Unit = { scope.launch { sheetState.hide() }.invokeOnCompletion { close() } }
    val link: (String) -> Unit = { url ->
        actions.openUrl(url)
        dismiss()
    }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        containerColor = Ob.Card,
        contentColor = Ob.Paper,
        dragHandle = { BottomSheetDefaults.DragHandle(color = Ob.Line) },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 22.dp, end = 22.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (sheet) {
                ObSheet.HAVE_SUB -> {
                    Text(stringResource(R.string.ob_have_sub_title), style = Ob.Title)
                    Text(stringResource(R.string.ob_have_sub_text), style = Ob.Body)
                    ObButton(R.string.ob_paste, primary = true) { actions.paste(); dismiss() }
                    ObButton(R.string.ob_scan) { actions.scan(); dismiss() }
                    ObButton(R.string.ob_open_bot) { link(OneBuckManager.botUrl(lang)) }
                    ObButton(R.string.ob_buy) { link(OneBuckManager.buyUrl(lang)) }
                }
                ObSheet.RENEW -> {
                    Text(stringResource(R.string.ob_renew_title), style = Ob.Title)
                    Text(stringResource(R.string.ob_renew_text), style = Ob.Body)
                    ObButton(R.string.ob_buy, primary = true) { link(OneBuckManager.buyUrl(lang)) }
                    ObButton(R.string.ob_account) { link(OneBuckManager.accountUrl(lang)) }
                    ObButton(R.string.ob_open_bot) { link(OneBuckManager.botUrl(lang)) }
                }
                ObSheet.SUPPORT -> {
                    Text(stringResource(R.string.ob_support), style = Ob.Title)
                    Text(stringResource(R.string.ob_support_text), style = Ob.Body)
                    ObButton(R.string.ob_support_chat, primary = true) { link(OneBuckManager.SUPPORT_URL) }
                    ObButton(R.string.ob_channel) { link(OneBuckManager.CHANNEL_URL) }
                    ObButton(R.string.ob_email) { link("mailto:${OneBuckManager.SUPPORT_EMAIL}") }
                    ObButton(R.string.ob_site) { link(OneBuckManager.SITE_URL) }
                }
                ObSheet.REPORT -> ReportSheet(state, actions, dismiss)
                ObSheet.NONE -> Unit
            }
            ObSnackbarHost(snack)
        }
    }
}

@Composable
private fun ColumnScope.ReportSheet(state: OneBuckUiState, actions: ObActions, dismiss: () -> Unit) {
    var message by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Ob.Paper,
        unfocusedTextColor = Ob.Paper,
        focusedBorderColor = Ob.Mint,
        unfocusedBorderColor = Ob.Line,
        focusedLabelColor = Ob.Mint,
        unfocusedLabelColor = Ob.Soft,
        cursorColor = Ob.Mint,
    )
    Text(stringResource(R.string.ob_report), style = Ob.Title)
    OutlinedTextField(
        value = message,
        onValueChange = { message = it },
        label = { Text(stringResource(R.string.ob_report_message)) },
        textStyle = Ob.Body,
        minLines = 4,
        colors = colors,
        modifier = Modifier.fillMaxWidth().testTag("ob_report_message"),
    )
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        label = { Text(stringResource(R.string.ob_report_email)) },
        textStyle = Ob.Body,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        colors = colors,
        modifier = Modifier.fillMaxWidth().testTag("ob_report_email"),
    )
    Text(stringResource(R.string.ob_report_note), style = Ob.Small)
    ObButton(R.string.ob_report_send, primary = true, busy = state.reportSending) {
        actions.sendReport(message, email, dismiss)
    }
}

@Composable
private fun ObNavigation(tab: ObTab, select: (ObTab) -> Unit) {
    NavigationBar(containerColor = Ob.Card, contentColor = Ob.Soft) {
        ObTab.entries.forEach { item ->
            val (icon, label) = when (item) {
                ObTab.VPN -> Icons.Filled.Lock to R.string.ob_tab_vpn
                ObTab.SUB -> Icons.Filled.AccountCircle to R.string.ob_tab_sub
                ObTab.SETTINGS -> Icons.Filled.Settings to R.string.ob_tab_settings
            }
            NavigationBarItem(
                selected = item == tab,
                onClick = { select(item) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(stringResource(label), style = Ob.Nav) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Ob.Ink,
                    selectedTextColor = Ob.Paper,
                    indicatorColor = Ob.Mint,
                    unselectedIconColor = Ob.Soft,
                    unselectedTextColor = Ob.Soft,
                ),
                modifier = Modifier.testTag("ob_tab_${item.name.lowercase(Locale.ROOT)}"),
            )
        }
    }
}

@Composable
private fun ObSnackbarHost(snack: SnackbarHostState) {
    SnackbarHost(snack) { Snackbar(it, containerColor = Ob.Paper, contentColor = Ob.Ink) }
}

@Composable
private fun ObDialog(
    title: Int,
    text: Int,
    confirm: Int,
    dismiss: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(stringResource(confirm), style = Ob.Chip.copy(color = Ob.Mint)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(dismiss), style = Ob.Chip) } },
        title = { Text(stringResource(title), style = Ob.CardTitle) },
        text = { Text(stringResource(text), style = Ob.Body) },
        containerColor = Ob.Card,
    )
}

/** The expiry line: the date and the days left, "no expiry", "ended", or nothing when unknown. */
@Composable
private fun Expiry(state: OneBuckUiState) {
    if (!state.hasSubscription) return
    val expireAt = state.expireAt
    val text = when {
        state.noExpiry -> stringResource(R.string.ob_no_expiry)
        expireAt == null -> return
        isExpired(state) -> stringResource(R.string.ob_expired_on, date(expireAt))
        else -> {
            val days = ((expireAt - System.currentTimeMillis() + DAY_MILLIS - 1) / DAY_MILLIS).toInt()
            stringResource(R.string.ob_expires_on, date(expireAt)) + " · " +
                pluralStringResource(R.plurals.ob_days_left, days, days)
        }
    }
    Text(text, style = Ob.Body, modifier = Modifier.testTag("ob_expiry"))
}

@Composable
private fun date(millis: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM, LocalConfiguration.current.locales[0]).format(Date(millis))

private fun isExpired(state: OneBuckUiState): Boolean =
    state.expireAt?.let { it < System.currentTimeMillis() } == true

/** Elapsed time as H:MM:SS. */
private fun duration(millis: Long): String {
    val seconds = (millis / 1000).coerceAtLeast(0)
    return "%d:%02d:%02d".format(Locale.ROOT, seconds / 3600, seconds / 60 % 60, seconds % 60)
}

@Composable
private fun Section(title: Int) {
    Text(
        stringResource(title).uppercase(LocalConfiguration.current.locales[0]),
        style = Ob.Chip,
        modifier = Modifier.padding(top = 8.dp, start = 4.dp),
    )
}

@Composable
private fun ObCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Ob.Card)
            .border(1.dp, Ob.Line, shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun SettingRow(title: Int, text: Int, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Ob.Card)
            .border(1.dp, Ob.Line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
    ) {
        Text(stringResource(title), style = Ob.CardTitle)
        Spacer(Modifier.height(2.dp))
        Text(stringResource(text), style = Ob.Small)
    }
}

/** A full-width button in the Ob look: mint when [primary], outlined otherwise; [busy] disables it. */
@Composable
private fun ObButton(text: Int, primary: Boolean = false, busy: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    val ink = if (primary) Ob.Ink else Ob.Paper
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (primary) Ob.Mint else Color.Transparent)
            .border(1.dp, if (primary) Ob.Mint else Ob.Line, shape)
            .clickable(enabled = !busy, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(16.dp), color = ink, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(stringResource(text), style = Ob.CardTitle.copy(color = ink))
    }
}
