/*
 * Draws the app's main screen with Compose from a single OneBuckUiState and passes every user
 * action to an ObActions callback, so the composables keep only local UI state. OneBuckApp holds
 * the selected tab and the open sheet. The tabs get an open callback that sets the sheet, and
 * ObSheetHost sets it back to NONE when it closes. While a sheet is open the snackbar host moves
 * inside it, and at most one dialog shows, with the import question taking precedence over the
 * background prompt. ObCard, ObButton, SettingRow and ObField give every element the same Ob
 * colours.
 */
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

/**
 * Milliseconds in one day, 86,400,000; SubStatus divides the remaining time by this value to count
 * the days left.
 */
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
    // rememberSaveable keeps the selected tab and the open sheet across configuration changes such
    // as rotation.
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
            // Each tab gets a lambda that sets sheet; any value other than NONE brings up
            // ObSheetHost below on the next recomposition.
            when (tab) {
                ObTab.VPN -> VpnTab(state, actions) { sheet = it }
                ObTab.SUB -> SubTab(state, actions) { sheet = it }
                ObTab.SETTINGS -> SettingsTab(state, actions, lang) { sheet = it }
            }
        }
    }

    // close sets sheet back to NONE, which removes the host from the composition.
    if (sheet != ObSheet.NONE) {
        ObSheetHost(sheet, state, snack, actions, lang) { sheet = ObSheet.NONE }
    }
    // The import question comes first; the background prompt waits until pendingImport is null and
    // never shows while battery use is already unrestricted.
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
        // Allow, Later and a tap outside all call backgroundAsked; Allow calls allowBackground
        // first.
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
    // FAILED shares the OFF fill and differs only by the danger border below; CONNECTING uses
    // CardTop and gets a spinner.
    val (label, color) = when (state.vpn) {
        VpnState.ON -> R.string.ob_state_on to Ob.Mint
        VpnState.CONNECTING -> R.string.ob_state_connecting to Ob.CardTop
        VpnState.OFF -> R.string.ob_state_off to Ob.Card
        VpnState.FAILED -> R.string.ob_state_failed to Ob.Card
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
        // The 172 dp ring sits inside the 184 dp circle, leaving a 6 dp gap on each side.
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
    // Copying connectedSince into a local lets the smart cast to non-null hold inside the block.
    val since = state.connectedSince
    if (state.vpn == VpnState.ON && since != null) {
        // now ticks once a second, which recomposes the elapsed time. The effect is keyed on
        // since, so a new connection restarts it, and it stops when the state leaves ON and the
        // block leaves the composition.
        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(since) {
            while (true) {
                now = System.currentTimeMillis()
                delay(1_000)
            }
        }
        // A connection that started 3,725,000 ms ago shows as 1:02:05 through duration.
        Text(
            stringResource(R.string.ob_connected_for, duration(now - since)),
            style = Ob.Stat,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // weight(1f) on both cards splits the row into two equal halves.
            Traffic(R.string.ob_download, state.downloadSpeed, state.downloadTotal, Modifier.weight(1f))
            Traffic(R.string.ob_upload, state.uploadSpeed, state.uploadTotal, Modifier.weight(1f))
        }
    }
    ObCard { SubStatus(state) }
}

@Composable
private fun Traffic(title: Int, speed: Long, total: Long, modifier: Modifier) {
    val ctx = LocalContext.current
    ObCard(modifier) {
        Text(stringResource(title), style = Ob.Chip)
        // formatShortFileSize turns a byte count into a short size text in the context's locale;
        // speed goes into the per-second string and total into the total string.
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
        SubStatus(state)
        // Refresh and renew appear only when there is a subscription; without one, paste becomes
        // the mint primary button instead.
        if (state.hasSubscription) {
            ObButton(R.string.ob_refresh, busy = state.busy, onClick = actions.refresh)
            ObButton(R.string.ob_renew, primary = true) { open(ObSheet.RENEW) }
        }
        ObButton(R.string.ob_paste, primary = !state.hasSubscription, onClick = actions.paste)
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
        // The mark follows the locale the screen is rendered in, not the value setLanguage stores,
        // so it moves only once that locale is in effect.
        LANGUAGES.forEach { (code, name) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(role = Role.RadioButton) { actions.setLanguage(code) }
                    .testTag("ob_lang_$code"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick = null leaves the click to the whole Row, which carries the radio-button
                // role for accessibility.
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
    // Once battery use is unrestricted, the row shows only a title and calls batterySettings
    // instead of allowBackground.
    if (state.batteryUnrestricted) {
        SettingRow(R.string.ob_background_on, onClick = actions.batterySettings)
    } else {
        SettingRow(R.string.ob_background, R.string.ob_background_text, actions.allowBackground)
    }
    SettingRow(R.string.ob_always_on, R.string.ob_always_on_text, actions.alwaysOn)
    Section(R.string.ob_updates)
    SettingRow(R.string.ob_check_update, onClick = actions.checkUpdate)
    // The card shows only while updateVersion is set. A null updateProgress shows the install
    // button; any other value shows the progress bar.
    state.updateVersion?.let { version ->
        ObCard {
            Text(stringResource(R.string.ob_update_available, version), style = Ob.CardTitle)
            val progress = state.updateProgress
            if (progress == null) {
                ObButton(R.string.ob_install, primary = true, onClick = actions.update)
            } else {
                // updateProgress is read as a percent, so 45 becomes 0.45 for the indicator.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    color = Ob.Mint,
                    trackColor = Ob.Line,
                    modifier = Modifier.fillMaxWidth().testTag("ob_update_progress"),
                )
            }
        }
    }
    SettingRow(R.string.ob_advanced, R.string.ob_advanced_text, actions.advanced)
    Section(R.string.ob_help)
    SettingRow(R.string.ob_support, R.string.ob_support_text) { open(ObSheet.SUPPORT) }
    SettingRow(R.string.ob_report) { open(ObSheet.REPORT) }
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
    // skipPartiallyExpanded makes the sheet open fully at once, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Slides the sheet away before it leaves the composition.
    val dismiss: () -> Unit = { scope.launch { sheetState.hide() }.invokeOnCompletion { close() } }
    // Each link opens the URL through actions and then slides the sheet away.
    val link: (String) -> Unit = { url ->
        actions.openUrl(url)
        dismiss()
    }
    // A swipe down or a tap on the scrim calls close directly, without the extra hide that dismiss
    // runs.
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
                // Every button closes the sheet: paste and scan call dismiss after their action,
                // and the links do the same through link. The bot and buy links are built for
                // lang.
                ObSheet.HAVE_SUB -> SheetButtons(
                    R.string.ob_have_sub,
                    R.string.ob_have_sub_text,
                    R.string.ob_paste to { actions.paste(); dismiss() },
                    R.string.ob_scan to { actions.scan(); dismiss() },
                    R.string.ob_open_bot to { link(OneBuckManager.botUrl(lang)) },
                    R.string.ob_buy to { link(OneBuckManager.buyUrl(lang)) },
                )
                ObSheet.RENEW -> SheetButtons(
                    R.string.ob_renew,
                    R.string.ob_renew_text,
                    R.string.ob_buy to { link(OneBuckManager.buyUrl(lang)) },
                    R.string.ob_account to { link(OneBuckManager.accountUrl(lang)) },
                    R.string.ob_open_bot to { link(OneBuckManager.botUrl(lang)) },
                )
                ObSheet.SUPPORT -> SheetButtons(
                    R.string.ob_support,
                    R.string.ob_support_text,
                    R.string.ob_support_chat to { link(OneBuckManager.SUPPORT_URL) },
                    R.string.ob_channel to { link(OneBuckManager.CHANNEL_URL) },
                    R.string.ob_email to { link("mailto:${OneBuckManager.SUPPORT_EMAIL}") },
                    R.string.ob_site to { link(OneBuckManager.SITE_URL) },
                )
                // ReportSheet receives dismiss and passes it to sendReport, so the view model
                // decides when the sheet closes.
                ObSheet.REPORT -> ReportSheet(state, actions, dismiss)
                ObSheet.NONE -> Unit
            }
            // The messages show here because OneBuckApp drops its own snackbar host while a sheet
            // is open.
            ObSnackbarHost(snack)
        }
    }
}

/** A sheet's title and text over its buttons, the first one mint. */
@Composable
private fun SheetButtons(title: Int, text: Int, vararg buttons: Pair<Int, () -> Unit>) {
    Text(stringResource(title), style = Ob.Title)
    Text(stringResource(text), style = Ob.Body)
    // Only index 0 is primary; in RENEW, for example, buy is mint while account and bot are
    // outlined.
    buttons.forEachIndexed { i, (label, onClick) -> ObButton(label, primary = i == 0, onClick = onClick) }
}

@Composable
private fun ColumnScope.ReportSheet(state: OneBuckUiState, actions: ObActions, dismiss: () -> Unit) {
    // The draft survives rotation, but both fields start empty again each time the sheet reopens,
    // because the sheet leaves the composition when it closes.
    var message by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    Text(stringResource(R.string.ob_report), style = Ob.Title)
    ObField(message, { message = it }, R.string.ob_report_message, "ob_report_message", KeyboardType.Text)
    ObField(email, { email = it }, R.string.ob_report_email, "ob_report_email", KeyboardType.Email)
    Text(stringResource(R.string.ob_report_note), style = Ob.Small)
    // busy disables the button while reportSending is true, so a second tap does nothing until
    // sending ends.
    ObButton(R.string.ob_report_send, primary = true, busy = state.reportSending) {
        actions.sendReport(message, email, dismiss)
    }
}

/** An outlined field in the Ob look; the e-mail field is one line, the message four. */
@Composable
private fun ObField(value: String, onValueChange: (String) -> Unit, label: Int, tag: String, type: KeyboardType) {
    // The keyboard type also sets the shape: Email gives a single line, and any other type gives
    // at least four lines.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(label)) },
        textStyle = Ob.Body,
        singleLine = type == KeyboardType.Email,
        minLines = if (type == KeyboardType.Email) 1 else 4,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Ob.Paper,
            unfocusedTextColor = Ob.Paper,
            focusedBorderColor = Ob.Mint,
            unfocusedBorderColor = Ob.Line,
            focusedLabelColor = Ob.Mint,
            unfocusedLabelColor = Ob.Soft,
            cursorColor = Ob.Mint,
        ),
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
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
    // Every snackbar uses the light Paper fill with dark Ink text.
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
    // The back button and a tap outside count as the dismiss button, so onDismiss runs in each of
    // these cases.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(stringResource(confirm), style = Ob.Chip.copy(color = Ob.Mint)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(dismiss), style = Ob.Chip) } },
        title = { Text(stringResource(title), style = Ob.CardTitle) },
        text = { Text(stringResource(text), style = Ob.Body) },
        containerColor = Ob.Card,
    )
}

/** The subscription's status, then its date and days left or "no expiry" while it runs. */
@Composable
private fun SubStatus(state: OneBuckUiState) {
    val expireAt = state.expireAt
    // A null expireAt never counts as expired; only a date already in the past does.
    val expired = expireAt != null && expireAt < System.currentTimeMillis()
    val status = when {
        !state.hasSubscription -> R.string.ob_sub_none
        expired -> R.string.ob_sub_expired
        else -> R.string.ob_sub_active
    }
    Text(stringResource(status), style = Ob.CardTitle)
    // The second line is skipped by returning early when there is no subscription, or when the
    // date is unknown or already past; noExpiry is checked before the date, so it wins even when a
    // date is set.
    val text = when {
        !state.hasSubscription -> return
        state.noExpiry -> stringResource(R.string.ob_no_expiry)
        expireAt == null || expired -> return
        else -> {
            // Days left round up: 1 ms left counts as 1 day, exactly two days as 2, and two days
            // plus 1 ms as 3.
            val days = ((expireAt - System.currentTimeMillis() + DAY_MILLIS - 1) / DAY_MILLIS).toInt()
            // The date uses the screen's locale, so it matches the language of the strings around
            // it.
            val date = DateFormat.getDateInstance(DateFormat.MEDIUM, LocalConfiguration.current.locales[0])
            stringResource(R.string.ob_expires_on, date.format(Date(expireAt))) + " · " +
                pluralStringResource(R.plurals.ob_days_left, days, days)
        }
    }
    Text(text, style = Ob.Body)
}

private fun duration(millis: Long): String {
    // Negative spans show as 0:00:00; hours do not wrap, so 90,000 seconds shows as 25:00:00.
    val seconds = (millis / 1000).coerceAtLeast(0)
    return "%d:%02d:%02d".format(Locale.ROOT, seconds / 3600, seconds / 60 % 60, seconds % 60)
}

@Composable
private fun Section(title: Int) {
    // Upper-casing with the screen's locale applies the case rules of the language being shown.
    Text(
        stringResource(title).uppercase(LocalConfiguration.current.locales[0]),
        style = Ob.Chip,
        modifier = Modifier.padding(top = 8.dp, start = 4.dp),
    )
}

@Composable
private fun ObCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    // Clip and background come before the caller's modifier, so the clickable from SettingRow
    // ripples inside the rounded card; the padding comes last, so the ripple also covers the
    // padded area.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Ob.Card)
            .border(1.dp, Ob.Line, shape)
            .then(modifier)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun SettingRow(title: Int, text: Int? = null, onClick: () -> Unit) =
    ObCard(Modifier.clickable(role = Role.Button, onClick = onClick)) {
        Text(stringResource(title), style = Ob.CardTitle)
        text?.let { Text(stringResource(it), style = Ob.Small) }
    }

/** A full-width button in the Ob look: mint when [primary], outlined otherwise; [busy] disables it. */
@Composable
private fun ObButton(text: Int, primary: Boolean = false, busy: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // ink is dark on the mint fill and light on the outlined style, and it colours both the label
    // and the spinner.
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
