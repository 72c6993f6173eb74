/*
 * Hosts a Compose screen that picks which installed apps belong to the per-app proxy set kept in
 * MmkvManager settings. On first composition, loadApps reads the installed packages on the IO
 * dispatcher and marks each one that is already in the stored set. A search field narrows the
 * shown rows by label or package name. Each tap flips one row, writes the whole set back at once
 * through save, and raises the activity's changed flag. When the activity pauses, that flag makes
 * it ask LauncherManager to restart the service once.
 */
package com.belvetec.ang.onebuck

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OneBuckAppsActivity : ComponentActivity() {

    /**
     * Set by the onChanged callback and read in onPause, so any number of toggles between pauses
     * leads to a single restart.
     */
    private var changed = false

    override fun attachBaseContext(newBase: Context) {
        // The base context can only be replaced here, so the activity's resources come from
        // whatever AppLocaleManager.localizedContext returns.
        super.attachBaseContext(AppLocaleManager.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#0C1F17")),
        )
        // remember(this) keeps the same callback instances across recompositions instead of making
        // new lambdas on each pass.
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
            // The flag is cleared before the restart, so a later pause with no new toggles does
            // not restart the service again.
            changed = false
            LauncherManager.restartService(this)
        }
    }
}

/** Per-app proxy ("Apps" screen): choose which apps go into the per-app proxy set. */
@Composable
fun AppsScreen(onBack: () -> Unit, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    // The full list lives in snapshot state, so replacing one element recomposes the screen; the
    // search filter works on a copy and never shrinks this list.
    val apps = remember { mutableStateListOf<AppRow>() }
    var loading by remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }

    // With a Unit key this runs once while the screen stays in composition, and the spinner is
    // shown until the list has been filled.
    LaunchedEffect(Unit) {
        apps.addAll(loadApps(ctx))
        loading = false
    }

    Box(Modifier.fillMaxSize().background(Ob.Bg)) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            // header
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, end = 20.dp, top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "←",
                    style = Ob.Title,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(R.string.ob_apps),
                    style = Ob.Title.copy(fontSize = Ob.Title.fontSize * 0.85f),
                )
            }

            Text(
                stringResource(R.string.ob_apps_note),
                style = Ob.Body,
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
            )

            // search
            Box(
                Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Ob.Card)
                    .border(1.dp, Ob.Line, RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 13.dp),
            ) {
                // The placeholder sits under the text field in the same Box and disappears as soon
                // as any character is typed.
                if (query.isEmpty()) Text(stringResource(R.string.ob_apps_search), style = Ob.Body)
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = Ob.Body.copy(color = Ob.Paper),
                    singleLine = true,
                    cursorBrush = SolidColor(Ob.Mint),
                )
            }
            Spacer(Modifier.height(10.dp))

            if (loading) {
                Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Ob.Mint)
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.ob_apps_loading), style = Ob.Body)
                }
            } else {
                // This is recomputed on every recomposition, and a blank query such as "  " shows
                // every app. For example, "map" matches the label "Maps" or a package containing
                // "MAP", because the comparison ignores case.
                val visible = apps.filter { a ->
                    query.isBlank() ||
                        a.label.contains(query, true) || a.pkg.contains(query, true)
                }
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                    // Rows are keyed by package name, so a row keeps its identity when the filter
                    // moves it.
                    items(visible, key = { it.pkg }) { a ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // toggle the row in the full list and persist right away
                                    val idx = apps.indexOfFirst { it.pkg == a.pkg }
                                    // The row is looked up in the full list because visible is a
                                    // filtered copy. A new AppRow replaces the old one so that the
                                    // snapshot list records the change.
                                    if (idx >= 0) apps[idx] = AppRow(a.pkg, a.label, a.icon, !a.checked)
                                    // The whole list is passed, so save can recompute the entry
                                    // for every listed package, not only the one tapped.
                                    save(apps)
                                    onChanged()
                                }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            a.icon?.let { Image(bitmap = it, contentDescription = null, modifier = Modifier.size(36.dp)) }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(a.label, style = Ob.Body.copy(color = Ob.Paper))
                                Text(a.pkg, style = Ob.Body)
                            }
                            // A null callback leaves the checkbox display-only; the Row's
                            // clickable handles the tap.
                            Checkbox(checked = a.checked, onCheckedChange = null)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Merges the checked packages into the stored set. For example, stored {a, x} with rows a
 * (unchecked) and b (checked) gives listed {a, b}, keeps x, and writes {x, b}. Every call also
 * sets pref_per_app_proxy and pref_bypass_apps to true.
 */
fun save(apps: List<AppRow>) {
    val prev =
        MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set") ?: mutableSetOf()
    // only rework the apps listed here; entries for other packages stay as they were
    val listed = apps.map { it.pkg }.toSet()
    val out = prev.filterNotTo(mutableSetOf()) { it in listed }
    out += apps.filter { it.checked }.map { it.pkg }
    MmkvManager.encodeSettings("pref_per_app_proxy", true)
    MmkvManager.encodeSettings("pref_bypass_apps", true)
    MmkvManager.encodeSettings("pref_per_app_proxy_set", out)
}

/**
 * Runs on the IO dispatcher and returns rows sorted with checked apps first, then by lowercase
 * label. For example, a checked "Zed" comes before an unchecked "alpha", and "alpha" comes before
 * "Beta".
 */
@SuppressLint("QueryPermissionsNeeded")
private suspend fun loadApps(ctx: Context): List<AppRow> = withContext(Dispatchers.IO) {
    val pm = ctx.packageManager
    // The stored set is read once here and only decides each row's initial checked state.
    val prev =
        MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set") ?: setOf()
    // GET_PERMISSIONS fills requestedPermissions, which the INTERNET filter below needs; packages
    // that report no permissions are dropped.
    pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        .asSequence()
        .filter { it.packageName != ctx.packageName } // never list ourselves
        .filter { it.requestedPermissions?.contains(Manifest.permission.INTERNET) == true }
        .filter { pm.getLaunchIntentForPackage(it.packageName) != null } // user-launchable only
        .mapNotNull { p ->
            val ai = p.applicationInfo ?: return@mapNotNull null
            // Any failure while loading or converting the icon gives null, and the row is then
            // shown without an image. Each icon is rendered as a 96x96 bitmap.
            val icon = runCatching { pm.getApplicationIcon(ai).toBitmap(96, 96).asImageBitmap() }.getOrNull()
            AppRow(
                pkg = p.packageName,
                label = pm.getApplicationLabel(ai).toString(),
                icon = icon,
                checked = prev.contains(p.packageName),
            )
        }
        .sortedWith(compareByDescending<AppRow> { it.checked }.thenBy { it.label.lowercase() })
        .toList()
}
